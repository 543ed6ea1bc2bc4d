/*
 * Holds a dialog and four of its views, all supplied by the caller, and fills them in one call;
 * setup and setContent only fill, while showMessage fills and then shows. The class never
 * dismisses the dialog or sets click handlers, so both stay with the caller.
 */
package com.mellelix.dev3;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

/**
 * Fills the status dialog: title, text, the update url in the message view, the button's label
 * and the message view's visibility.
 */
public class MessageDialog {
    private Dialog dialog;
    private TextView titleView;
    private TextView textView;
    private TextView messageView;
    private Button button;

    public MessageDialog(Dialog dialog, TextView title, TextView text, TextView message, Button button) {
        this.dialog = dialog;
        this.titleView = title;
        this.textView = text;
        this.messageView = message;
        this.button = button;
    }

    public void setup(String title, String text, String url, String buttonLabel, int messageVisibility) {
        setContent(title, text, url, buttonLabel, messageVisibility);
    }

    public void setContent(String title, String text, String url, String buttonLabel, int messageVisibility) {
        titleView.setText(title);
        textView.setText(text);
        messageView.setText(url);
        // messageVisibility goes straight to setVisibility, so it takes View.VISIBLE, INVISIBLE or
        // GONE.
        messageView.setVisibility(messageVisibility);
        button.setText(buttonLabel);
    }

    public void showMessage(String title, String text, String url, String buttonLabel, int messageVisibility) {
        setContent(title, text, url, buttonLabel, messageVisibility);
        show();
    }

    public void show() {
        dialog.show();
    }
}
