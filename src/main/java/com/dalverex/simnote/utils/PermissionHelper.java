package com.dalverex.simnote.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.n;
import androidx.appcompat.app.o;
import androidx.core.app.b_2;

import com.dalverex.simnote.R;

public class PermissionHelper {

    /**
     * Always true below API 23. Otherwise, if any of the four permissions is missing, shows the
     * rationale dialog and returns false, so the caller has to check again later.
     */
    public static boolean checkPermissions(o activity) {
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

    private static void showRationale(o activity) {
        n.a_2 builder = new n.a_2(activity);
        builder.a(R.mipmap.ic_launcher);
        builder.c(R.string.msg_required_permission);
        builder.b(R.string.msg_permissions_desc);
        // The permissions are requested only after the user confirms this dialog.
        builder.b(R.string.msg_btn_ok, (dialog, which) -> {
            dialog.dismiss();
            requestPermissionsNow(activity);
        });
        builder.a(true);
        n rationale_permissions_dialog = builder.a();
        rationale_permissions_dialog.show();
    }

    private static void requestPermissionsNow(o activity) {
        b_2.a(activity,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO}, 101);
    }

}
