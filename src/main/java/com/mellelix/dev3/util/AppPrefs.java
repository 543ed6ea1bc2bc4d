/*
 * Collects the preference key names used across the app and a few helpers: the web font size is
 * read and written under WEB_FONT in a private SharedPreferences file named by a string resource,
 * and showMessageDialog shows a one-button message.
 */
package com.mellelix.dev3.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mellelix.bastei.R;

public class AppPrefs {
    /**
     * Key names for preferences; getWebFont and setWebFont use their own literal WEB_FONT key
     * instead.
     */
    public static String arFilter2k = "AR_FILTER_2K";
    public static String arMax4 = "AR_MAX4";
    public static String arDistance = "AR_DISTANCE";
    public static String arPanel = "AR_PANEL";

    public static String toPano = "TO_PANO";

    public static String beacon = "BEACON";

    public static String index = "INDEX";
    public static String gps = "GPS";
    public static String subPage = "SUBPAGE";

    public static String manualUpdate = "MANUAL_UPDATE";

    public static String autoGuide = "AutoGuide";
    public static String autoAudio = "AutoAudio";
    public static String autoReturn = "AutoReturn";
    public static String autoPlayPicture = "AutoPlayPicture";
    public static String autoVibrate = "AutoVibrate";
    public static String showNumber = "ShowNumber";
    public static String fontSize = "FontSize";
    public static String pageCOrder = "PageCOrder";
    public static String pageCMarks = "PageCMarks";

    /**
     * Defaults to 100 when nothing has been saved.
     */
    public static int getWebFont(Context context) {
        return context.getSharedPreferences(context.getString(R.string.optionFileName), Context.MODE_PRIVATE)
                .getInt("WEB_FONT", 100);
    }

    public static void setWebFont(Context context, int value) {
        // commit writes synchronously on the calling thread; its success result is not used.
        context.getSharedPreferences(context.getString(R.string.optionFileName), Context.MODE_PRIVATE).edit()
                .putInt("WEB_FONT", value).commit();
    }

    /**
     * The only button sits in the negative position and is labelled OK; clicking it closes the
     * dialog and forwards the click to okListener when one is given.
     */
    public static void showMessageDialog(Context context, String message, final DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (okListener != null) okListener.onClick(dialogInterface, i);
            }
        });
        builder.show();
    }
}
