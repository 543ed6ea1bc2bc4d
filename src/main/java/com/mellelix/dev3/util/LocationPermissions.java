/*
 * Checks and requests location access. hasFineLocation only reports the fine permission, while
 * requestLocationPermission returns at once when both coarse and fine are granted and otherwise
 * shows a non-cancelable explanation dialog first; agreeing opens the system request for both,
 * declining exits the process.
 */
package com.mellelix.dev3.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.mellelix.bastei.R;

public class LocationPermissions {
    public static boolean hasFineLocation(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestLocationPermission(Activity activity) {
        int coarseResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

        // If either permission is missing, the dialog is shown.
        if(coarseResult == PackageManager.PERMISSION_GRANTED && fineResult == PackageManager.PERMISSION_GRANTED)	return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back or outside taps cannot dismiss it, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.LOCATION_DESCRIPTION));
        builder.setMessage(activity.getString(R.string.LOCATION_DESCRIPTION_MESSAGE));
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(activity.getString(R.string.AGREE), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The answer arrives in the activity's onRequestPermissionsResult with request
                // code 37528, which the handling code must match.
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        37528);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.DISAGREE), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining ends the whole process immediately rather than continuing without
                // location.
                System.exit(0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
