/*
 * Covers the app start. Re-running MainApplication.onCreate after writing "english" and "voice" to
 * the "data" preferences must switch the strings to English and enable SoundPoolUtil, and
 * MainActivity then opens with no dialog while GPS is on. With GPS off, a dialog is shown whose
 * sure view starts the location settings screen. With GPS on, each of five buttons starts its own
 * activity. ToastUtils must still show a toast after cancelToast.
 */
package com.lanvaria.bluetoothcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.lanvaria.utils.SoundPoolUtil;
import com.lanvaria.utils.ToastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1, the start: the saved settings applied by MainApplication, the main screen, the GPS dialog
 * and the main screen's buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartTest {

    private MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Sets whether the shadowed LocationManager reports the GPS provider enabled; the tests set it
     * before building MainActivity and look for the dialog straight after setup.
     */
    private void setGps(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void savedEnglishAndVoiceAreAppliedAndMainScreenComesUp() {
        // Nothing saved yet: the app started in Chinese.
        assertEquals("设置", app().getString(R.string.setting));
        app().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putBoolean("english", true).putBoolean("voice", true).commit();
        app().onCreate();

        assertTrue(app().isLanguageMode());
        assertTrue(app().isSoundMode());
        assertTrue(SoundPoolUtil.enable);
        assertEquals("Settings", app().getString(R.string.setting));

        setGps(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Firmware update", ((TextView) main.findViewById(R.id.tv_update)).getText().toString());
        // getLatestDialog returns null only if no dialog was shown in this test, so with GPS on
        // MainActivity showed none.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void toastsStillShowAfterOneIsCancelled() {
        // A cancel through a fresh ToastUtils instance must not stop the static show from
        // producing the next toast.
        new ToastUtils().cancelToast();
        ToastUtils.show("ok");
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsOffShowsDialogWhoseSureButtonOpensLocationSettings() {
        setGps(false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.sure).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        setGps(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ids and screens are parallel arrays: the click on ids[i] must start screens[i], compared
        // by class name. Each getNextStartedActivity call removes the intent it returns, so every
        // pass sees only the intent its own click started.
        int[] ids = {R.id.mian_carstart, R.id.mian_carstart_, R.id.main_helpcar, R.id.mian_carsetting, R.id.tv_update};
        Class<?>[] screens = {ControlActivity.class, ControlDronesActivity.class, HelpActivity.class,
                SettingActivity.class, UpdateActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }
}
