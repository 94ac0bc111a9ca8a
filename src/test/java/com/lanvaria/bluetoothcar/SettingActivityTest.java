/*
 * Drives the settings screen from one known saved state: right on, Chinese, voice off and func
 * off. It clicks each opposite radio button, then checks that three places agree: the "data"
 * preferences, MainApplication's mode getters, and the title text, which switches from "设置" to
 * "Settings" without reopening the screen. A second activity built afterwards must open with the
 * four clicked buttons checked.
 */
package com.lanvaria.bluetoothcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 3, the settings screen: each choice saved to "data", mirrored in MainApplication, the labels
 * switched at once, and shown again when the screen reopens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingActivityTest {

    @Test
    public void choicesAreSavedMirroredAndShownAgain() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // All four keys are written first so each click below flips a known value, and
        // app.onCreate applies them, which is why the title starts in Chinese.
        data.edit().putBoolean("right", true).putBoolean("english", false)
                .putBoolean("voice", false).putBoolean("func", false).commit();
        app.onCreate();

        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView title = setting.findViewById(R.id.tv_setting_title);
        assertEquals("设置", title.getText().toString());

        setting.findViewById(R.id.left).performClick();
        setting.findViewById(R.id.english).performClick();
        setting.findViewById(R.id.open_voice).performClick();
        setting.findViewById(R.id.open_func).performClick();

        // Each getBoolean default is the opposite of the value expected, so a key that was never
        // written fails as well.
        assertFalse(data.getBoolean("right", true));
        assertTrue(data.getBoolean("english", false));
        assertTrue(data.getBoolean("voice", false));
        assertTrue(data.getBoolean("func", false));
        assertFalse(app.isRightMode());
        assertTrue(app.isLanguageMode());
        assertTrue(app.isSoundMode());
        assertTrue(app.isFuncMode());
        assertEquals("Settings", title.getText().toString());

        // A fresh activity on the same application, so its checked buttons can come only from what
        // the first screen saved or mirrored.
        Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.left, R.id.english, R.id.open_voice, R.id.open_func}) {
            assertTrue(((RadioButton) again.findViewById(id)).isChecked());
        }
    }
}
