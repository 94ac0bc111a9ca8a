/*
 * Checks the help screen in a landscape 640x360 configuration. Its ViewPager must hold exactly one
 * page, showing the Chinese or the English help picture according to the language flag, and its
 * back view must finish the activity. Each test sets the language the way the app does, by writing
 * "english" to the "data" preferences and running MainApplication.onCreate again before the
 * activity is built.
 */
package com.lanvaria.bluetoothcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 2, the help screen: one picture, Chinese or English by the app's language; back closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class HelpActivityTest {

    /**
     * Fails unless the pager has exactly one page, then returns the resource id that the first
     * child's drawable was created from, so callers compare mipmap ids rather than bitmaps.
     */
    private int shownPicture(Activity help) {
        ViewPager pager = help.findViewById(R.id.help_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        ImageView page = (ImageView) pager.getChildAt(0);
        return shadowOf(page.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chineseByDefaultAndBackFinishes() {
        // Nothing saved: MainApplication.onCreate has switched the app to Chinese.
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(R.mipmap.help_zh, shownPicture(help));

        help.findViewById(R.id.help_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void englishWhenSaved() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("english", true).commit();
        // onCreate runs after the commit and before the activity is built, so the screen is
        // inflated with the English strings already in place.
        app.onCreate();

        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(R.mipmap.help_en, shownPicture(help));
    }
}
