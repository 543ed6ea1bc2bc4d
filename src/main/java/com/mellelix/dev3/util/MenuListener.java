/*
 * Callback pair for a menu dialog's result: a chosen spot code, or dismissal.
 */
package com.mellelix.dev3.util;

/**
 * Receives the choice made in KeyboardMenuDialog: the chosen spot, or the dialog's cancel.
 */
public interface MenuListener {
    void onSpotSelected(String code);

    void onDismiss();
}
