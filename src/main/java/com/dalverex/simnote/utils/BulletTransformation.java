/*
 * Masks a TextView's displayed text with bullets while the stored text stays unchanged, as a
 * password field does; the view asks getTransformation for what to draw.
 */
package com.dalverex.simnote.utils;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

public class BulletTransformation implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new BulletSequence(source);
    }

    @Override
    public void onFocusChanged(View view, CharSequence source, boolean focused,
                               int direction, Rect previouslyFocusedRect) {
        // Do nothing
    }

    // Shows every character of the original text as a bullet
    private class BulletSequence implements CharSequence {
        /**
         * Used only for its length; none of its characters is ever shown.
         */
        private final CharSequence original;

        BulletSequence(CharSequence source) { original = source; }

        @Override
        public char charAt(int index) {
            return '\u2022';
        }

        @Override
        public int length() {
            return original.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // A slice of the mask is itself masked, with the slice's length.
            return new BulletSequence(original.subSequence(start, end));
        }
    }

}
