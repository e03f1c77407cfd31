/*
 * Gates features that need camera, storage and microphone access. checkPermissions returns true
 * when all four permissions are held, or on API levels below 23, where none are checked at run
 * time; otherwise it shows an explanation dialog and returns false. The dialog's OK button asks
 * for all four at once, and the answer reaches the activity's onRequestPermissionsResult with
 * request code 101. Cancelling the dialog asks for nothing.
 */
package com.dalverex.simnote.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dalverex.simnote.R;

public class PermissionHelper {

    public static boolean checkPermissions(AppCompatActivity activity) {
        // One missing permission is enough to show the dialog, which then requests all four,
        // including those already granted.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            showRationale(activity);
            return false;
        }
        return true;
    }

    private static void showRationale(AppCompatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.msg_required_permission);
        builder.setMessage(R.string.msg_permissions_desc);
        builder.setNeutralButton(R.string.msg_btn_ok, (dialog, which) -> {
            dialog.dismiss();
            requestPermissionsNow(activity);
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    private static void requestPermissionsNow(AppCompatActivity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO}, 101);
    }

}
