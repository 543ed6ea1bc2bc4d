/*
 * Builds list rows for spots. Each row has a thumbnail loaded with Glide from the content folder
 * and the spot's name, and can also show the spot's code and distance. Marked spots get a red name
 * and an icon. setItems and setShowNumber change the settings without calling
 * notifyDataSetChanged, so the list redraws only when the caller triggers it. A ContentUpdater
 * built without a csv serves only to resolve local file paths.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellelix.bastei.R;
import com.mellelix.dev3.config.Spot;

import java.util.List;
import java.util.Set;

public class MapListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<Spot> items;
    /**
     * These view fields are overwritten on every getView call and refer only to the latest row.
     */
    private TextView nameText, distanceText, numberText;
    private ImageView imageView, markIcon;
    private ContentUpdater storage;
    private boolean showDistance, showNumber;
    private Set<String> marks; // codes of marked spots

    public MapListAdapter(Context context, List<Spot> spots, boolean showDistance, boolean showNumber, Set<String> marks) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = spots;
        this.showDistance = showDistance;
        this.showNumber = showNumber;
        this.marks = marks;
        // The plain constructor creates no downloader, so this instance is used only for
        // getLocalFile.
        this.storage = new ContentUpdater(context, context.getString(R.string.dirName));
    }

    public void setItems(List<Spot> arr) {
        items = arr;
    }

    public void setShowNumber(boolean b) {
        showNumber =b;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflate list row
        View rowView = inflater.inflate(R.layout.page_c_listlayout, null);
        imageView = (ImageView) rowView.findViewById(R.id.imgMenu);
        nameText = (TextView) rowView.findViewById(R.id.mapName);
        distanceText = (TextView) rowView.findViewById(R.id.distance);
        numberText = (TextView) rowView.findViewById(R.id.num);
        markIcon = (ImageView)rowView.findViewById(R.id.mark);

        Spot item = items.get(position);

        Glide.with(context)
            .load(storage.getLocalFile(item.imageName))
            .into(imageView);
        nameText.setText(item.name);
        Option.applyTextSize(new Object[]{nameText}, 0);

        if (showNumber) {
            try {
                // Numeric codes lose their leading zeros, so "007" shows as 7; other codes show as
                // they are.
                int num = Integer.parseInt(item.code);
                numberText.setText(String.format("%d", num));
            } catch (NumberFormatException e) {
                numberText.setText(item.code);
            }
            numberText.setVisibility(View.VISIBLE);
        } else {
            numberText.setVisibility(View.GONE);
        }

        distanceText.setVisibility(showDistance ? View.VISIBLE : View.GONE);
        if(showDistance) {
            double dist = item.distance;
            // Double.MAX_VALUE marks a spot whose distance is not known yet. Otherwise 150.7 shows
            // "150km", 12.34 shows "12.3km" through rint(123.4)/10, and 0.4567 shows "456m".
            if(dist == Double.MAX_VALUE) {
                distanceText.setText(context.getString(R.string.LOCATING));
            } else if(dist > 100) {
                distanceText.setText((int)dist + "km");
            } else if (dist <= 100 && dist >= 1) {
                distanceText.setText(Math.rint(10.0*dist)/10.0 + "km");
            } else if (dist < 1){
                distanceText.setText((int)(1000*dist) + "m");
            }
        }
        // marks must not be null; the lookup uses the spot's code.
        if(marks.contains(item.code)) {
            markIcon.setVisibility(View.VISIBLE);
            nameText.setTextColor(Color.RED);
        } else {
            markIcon.setVisibility(View.GONE);
            nameText.setTextColor(Color.BLACK);
        }
        return rowView;
    }
}
