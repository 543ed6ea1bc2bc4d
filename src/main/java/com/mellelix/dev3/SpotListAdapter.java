/*
 * Feeds a RecyclerView with one text row per spot, showing its code and name. Both the text view
 * and the whole row are tagged with the spot's code and get the same click listener, so one
 * handler can read the code from whichever view was clicked.
 */
package com.mellelix.dev3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.Spot;

import java.util.List;

public class SpotListAdapter extends RecyclerView.Adapter<SpotListAdapter.SpotViewHolder> {
    private List<Spot> spots;
    private View.OnClickListener clickListener;

    public SpotListAdapter(List<Spot> spots) {
        this.spots = spots;
    }

    @Override
    public int getItemCount() {
        return spots.size();
    }

    @Override
    public void onBindViewHolder(SpotViewHolder holder, int position) {
        String code = spots.get(position).code;
        // %4s right-aligns the code in four characters without cutting longer codes: "7" becomes "
        // 7", followed by two spaces and the name.
        holder.textView.setText(String.format("%4s  %s", code, spots.get(position).name));
        holder.textView.setTag(code);
        holder.itemView.setTag(code);
        // Binding attaches the listener in effect at that moment. setOnItemClickListener should
        // therefore be called before rows are bound, because rows bound earlier keep the old
        // listener until they are bound again.
        holder.textView.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public SpotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.widget_keyboard_menu, parent, false);
        return new SpotViewHolder(view);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public static class SpotViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public SpotViewHolder(View view) {
            super(view);
            // The row layout must contain a TextView with the id text.
            textView = (TextView) view.findViewById(R.id.text);
        }
    }
}
