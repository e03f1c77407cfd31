/*
 * Checks that NoteViewActivity's banner ends up GONE when no ad can load, both after create and
 * after a load is asked for.
 */
package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibAdsBannerTest {
    @Test
    public void bannerHiddenWhenNoAdLoads() {
        // No note id: onCreate stops right after setting up the banner.
        NoteViewActivity activity = Robolectric.buildActivity(NoteViewActivity.class).create().get();
        assertEquals(View.GONE, activity.adView.getVisibility());

        // The banner is made visible first, so the final GONE can only come from the failed load.
        activity.adView.setVisibility(View.VISIBLE);
        activity.adView.loadAd(new AdRequest.Builder().build());
        assertEquals(View.GONE, activity.adView.getVisibility());
    }
}
