/*
 * Builds a title-less dialog whose list is filled from the shared GuideConfig spots through a
 * SpotListAdapter. The adapter's item click reads the tapped view's tag, hands it to the
 * MenuListener and then closes the dialog. The cancel button closes the dialog first and then
 * notifies the listener.
 */
package com.mellelix.dev3.layout;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.SpotListAdapter;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.MenuListener;

/**
 * Dialog listing every spot in GuideConfig.spots. It reports the chosen spot's code, or a cancel,
 * to the listener.
 */
public class KeyboardMenuDialog extends Dialog implements
        View.OnClickListener {

    protected MenuListener listener;
    private Button cancelButton;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected SpotListAdapter adapter;

    public KeyboardMenuDialog(Activity activity, MenuListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel){
            // The dialog is dismissed first, so the listener's onDismiss runs with the dialog
            // already gone.
            dismiss();
            listener.onDismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_keyboard_menu);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        GuideConfig config = GuideConfig.getInstance();
        // The adapter gets the full spots list, not the filtered visibleSpots that the map pages
        // use.
        adapter = new SpotListAdapter(config.spots);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter must tag each item view with its spot code as a String, or this cast
                // fails.
                String code = (String) view.getTag();
                listener.onSpotSelected(code);
                // Here the order is reversed: the listener hears of the choice before the dialog
                // closes.
                dismiss();
            }
        });
    }

}
