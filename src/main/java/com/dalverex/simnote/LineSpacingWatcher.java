/*
 * On each text change, resets the editor's line spacing to the default and then restores its
 * previous values.
 */
package com.dalverex.simnote;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;

class LineSpacingWatcher implements TextWatcher {
    final TemplateActivity activity;

    LineSpacingWatcher(TemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The spacing getters exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            float lineSpacingExtra = activity.contentEdit.getLineSpacingExtra();
            float lineSpacingMultiplier = activity.contentEdit.getLineSpacingMultiplier();


            // TextView ignores a setLineSpacing call with unchanged values, so this reset forces
            // the restore to be applied again.
            activity.contentEdit.setLineSpacing(0, 1);
            activity.contentEdit.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
