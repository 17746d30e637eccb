/*
 * Exercises the launcher and the screens it starts. Each test gets a freshly set-up launcher with
 * the static Language reset to 0. open clicks a launcher view, checks which class the started
 * intent targets, and builds that activity from the intent. The tests cover the version text and
 * the Wi-Fi hint, the two altitude-hold controls, relabelling by language, the settings switches
 * and the trim reset, the help pages, the demo video, and the back buttons. State shared between
 * screens lives in statics on LauncherActivity and in SharedPreferencesUtil, which the tests set
 * or read directly.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.ui.view.MyVideoView;
import com.privavio.unity.wifi.sxufo.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The launcher and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Rebuilt by setUp for every test, so each test starts from a resumed launcher.
     */
    private ActivityController<LauncherActivity> launcher;

    @Before
    public void setUp() {
        // Language is static and survives from one test to the next, so it is forced to 0 before
        // the launcher is set up.
        LauncherActivity.Language = 0;
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    private <T extends Activity> T open(int id, Class<T> type) {
        launcher.get().findViewById(id).performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // Checking the target class first means a launcher button wired to the wrong screen fails
        // here and not inside setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithVersionAndConnectionHint() {
        LauncherActivity activity = launcher.get();
        assertEquals("Version: 1.0", text(activity, R.id.verso_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_connection).getVisibility());

        // The SSID is set with surrounding quotes, as WifiManager reports named networks. The
        // pause and resume cycle makes the launcher check the connection again, and the hint then
        // goes away.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Maginon-1234\"");
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        launcher.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_connection).getVisibility());
    }

    private int switchImage(LauncherActivity activity) {
        // The image button's background is a BitmapDrawable; its shadow reports the mipmap
        // resource it was created from.
        BitmapDrawable background = (BitmapDrawable) activity.findViewById(R.id.swtichbtn).getBackground();
        return shadowOf(background).getCreatedFromResId();
    }

    @Test
    public void altitudeHoldSwitchesAgreeAndSurviveRestart() {
        LauncherActivity activity = launcher.get();
        ((android.widget.Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        ((android.widget.Switch) activity.findViewById(R.id.switch1)).setChecked(false);
        // Turning the switch on and then off ends with both the static and the stored value false;
        // the read uses true as its default, which proves a false was actually written.
        assertEquals(false, LauncherActivity.isDinggao);
        assertEquals(false, SharedPreferencesUtil.getData("SP_SAVE_DINGGAO", true));
        // The pause and resume cycle makes the launcher reapply the image from the current state.
        launcher.pause().resume();
        assertEquals(R.mipmap.aiswtichoclose, switchImage(activity));

        // Clicking the image button turns hold back on and swaps the image straight away, without
        // a resume.
        activity.findViewById(R.id.swtichbtn).performClick();
        assertEquals(true, LauncherActivity.isDinggao);
        assertEquals(R.mipmap.aiswtichopen, switchImage(activity));

        launcher.pause().stop().destroy();
        // The static is cleared before the new launcher is built, which proves the state is
        // restored from preferences and not from the static.
        LauncherActivity.isDinggao = false;
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(true, LauncherActivity.isDinggao);
        assertEquals(R.mipmap.aiswtichopen, switchImage(again));
        assertTrue(((android.widget.Switch) again.findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void languageRelabelsAndHighlights() {
        LauncherActivity activity = launcher.get();
        activity.findViewById(R.id.tv_de).performClick();
        assertEquals("Sprache wählen", text(activity, R.id.select_language));
        assertEquals("Hilfe", text(activity, R.id.tv_addhelp));
        assertEquals("Weitere Einstellungen", text(activity, R.id.tv_moresetting));
        assertEquals("Starten", text(activity, R.id.tv_start));
        assertTrue(text(activity, R.id.tv_connection).contains("WLAN"));
        // The selected language is drawn in 0xFF10B1E1 and the others in opaque black.
        assertEquals(0xFF10B1E1, ((TextView) activity.findViewById(R.id.tv_de)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) activity.findViewById(R.id.tv_en)).getCurrentTextColor());

        activity.findViewById(R.id.tv_fr).performClick();
        assertEquals("Aide", text(activity, R.id.tv_addhelp));
        activity.findViewById(R.id.tv_en).performClick();
        assertEquals("Help", text(activity, R.id.tv_addhelp));
        assertEquals(0xFF10B1E1, ((TextView) activity.findViewById(R.id.tv_en)).getCurrentTextColor());
    }

    @Test
    public void settingsSwitchesPersistAndResetStoresTen() {
        SettingsActivity settings = open(R.id.maginon_setting, SettingsActivity.class);
        // Focus is reported first; the knob's margin is computed from view widths, which the
        // margin checks below compare against.
        settings.onWindowFocusChanged(true);
        RelativeLayout track = settings.findViewById(R.id.swtichbtn4);
        TextView knob = settings.findViewById(R.id.iv_kaiguan2);
        track.performClick();
        assertEquals("ON", knob.getText().toString());
        assertEquals(true, SharedPreferencesUtil.getData("isRight", false));
        // With the switch ON, the knob sits at the right end with a 5 px gap, so leftMargin =
        // track width − knob width − 5. With the switch OFF, the margin goes back to 5.
        assertEquals(track.getWidth() - knob.getWidth() - 5, ((RelativeLayout.LayoutParams) knob.getLayoutParams()).leftMargin);
        settings.findViewById(R.id.swtichbtn).performClick();
        assertEquals("ON", text(settings, R.id.iv_kaiguan1));
        assertEquals(true, SharedPreferencesUtil.getData("isSave", false));

        // A non-default trim is written first, so the reset visibly brings all three keys back to
        // 10.
        SharedPreferencesUtil.putData("right1", 14);
        settings.findViewById(R.id.surebtn).performClick();
        for (String key : new String[]{"left1", "right1", "right2"}) {
            assertEquals(10, SharedPreferencesUtil.getData(key, 0));
        }
        assertEquals("Reset successful", ShadowToast.getTextOfLatestToast());

        track.performClick();
        assertEquals("OFF", knob.getText().toString());
        assertEquals(5, ((RelativeLayout.LayoutParams) knob.getLayoutParams()).leftMargin);
        settings.findViewById(R.id.settings_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void helpShowsPagesOfTheLanguage() {
        HelpActivity help = open(R.id.maginon_help, HelpActivity.class);
        // The pager has four pages in the starting language and three once German is chosen.
        assertEquals(4, ((ViewPager) help.findViewById(R.id.vp_bg_big)).getAdapter().getCount());
        launcher.get().findViewById(R.id.tv_de).performClick();
        // tv_addhelp opens the same help screen as maginon_help.
        help = open(R.id.tv_addhelp, HelpActivity.class);
        assertEquals(3, ((ViewPager) help.findViewById(R.id.vp_bg_big)).getAdapter().getCount());
        help.findViewById(R.id.rl_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void demoVideoPlaysTheBundledVideo() {
        PlayVideoActivity video = open(R.id.maginon_youxi, PlayVideoActivity.class);
        MyVideoView view = video.findViewById(R.id.sfv_ijk);
        String uri = shadowOf(view).getVideoURIString();
        // The video is played from an android.resource URI built from the package name and a
        // resource id; the next check confirms that the id names a raw resource.
        assertEquals("android.resource://com.privavio.unity.wifi.sxufo/2131427342", uri);
        assertEquals("raw", RuntimeEnvironment.getApplication().getResources().getResourceTypeName(2131427342));
        video.findViewById(R.id.tv_back).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void contactBackCloses() {
        // The contact screen is built directly and not through the launcher.
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.rl_back).performClick();
        assertTrue(contact.isFinishing());
    }
}
