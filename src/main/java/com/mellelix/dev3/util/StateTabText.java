/*
 * A tab label view that inflates a title and a bar into itself and switches their colours with
 * setState: on gives white text on black with a green bar, off gives black text on white with a
 * pale bar. Clicks anywhere on the view are passed to the listener set through
 * setTabOnClickListener.
 */
package com.mellelix.dev3.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellelix.bastei.R;

public class StateTabText extends LinearLayout implements View.OnClickListener {
	TextView titleView;
	View bar;

    /**
     * Kept apart from the View's own click listener because the view registers itself as that
     * listener; calling setOnClickListener from outside would bypass this forwarding.
     */
    OnClickListener tabClickListener;

    boolean state = false;
    int onColor = Color.rgb(114, 151, 44);
    int offColor = Color.rgb(214, 253, 208);

	public StateTabText(Context context) {
		this(context, null);
	}

    /**
     * Set in the constructor before initView runs, since initView needs it for the inflater.
     */
    Context context;

	public StateTabText(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) 
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// attachToRoot true adds the inflated children to this layout, which is why findViewById
		// below finds title and bar.
		inflater.inflate(R.layout.component_state_tab_text, this, true);

		titleView = (TextView) findViewById(R.id.title);
		bar = findViewById(R.id.bar);
		
		setOnClickListener(this);

        // state starts false, so a new tab shows the off colours.
        setState(this.state);
	}

    public void setTextSize(int unit, float size) {
        titleView.setTextSize(unit, size);
    }

    @Override
    public void onClick(View view) {
        // The clicked view, this tab, is passed on; with no listener set the click does nothing.
        if (this.tabClickListener != null) this.tabClickListener.onClick(view);
    }

    public void setState(boolean isOn) {
        this.state = isOn;
        if (this.state) {
            titleView.setBackgroundColor(Color.BLACK);
            titleView.setTextColor(Color.WHITE);
            bar.setBackgroundColor(onColor);
        } else {
            titleView.setBackgroundColor(Color.WHITE);
            titleView.setTextColor(Color.BLACK);
            bar.setBackgroundColor(offColor);
        }
    }

    public void setTabOnClickListener(OnClickListener l) {
        this.tabClickListener = l;
    }

    public void setText(String text) {
        this.titleView.setText(text);
    }
}
