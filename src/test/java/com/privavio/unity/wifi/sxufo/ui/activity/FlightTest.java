/*
 * Drives the flight screen end to end under Robolectric: each test opens the launcher, sets the
 * altitude-hold switch and the handedness preference, clicks through to MainActivity, and then
 * acts on its sticks, trim bars and track view with synthetic touches. Results are read back from
 * the outgoing control frames and from stored preferences. nextFrame recovers each frame by
 * advancing the main looper and parsing the hex text logged after the "SendUdp: " prefix. The
 * field main holds the single open flight screen so tearDown, or a test that reopens the screen,
 * can destroy it first. Polling loops sleep in real time, so sending and track replay are waited
 * for rather than assumed to be synchronous.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.ui.view.DarwView;
import com.privavio.unity.wifi.sxufo.ui.view.Myctrlbar;
import com.privavio.unity.wifi.sxufo.ui.view.RockerButton;
import com.privavio.unity.wifi.sxufo.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The flight screen as the launcher opens it, observed through the frames UDPManger sends.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {

    /**
     * Controller of the screen most recently opened by openMain; tests that reopen the screen
     * destroy it first, and tearDown closes whatever is left.
     */
    private ActivityController<MainActivity> main;

    /** Opens the flight screen from the launcher with the altitude-hold switch in the given state. */
    private MainActivity openMain(boolean dinggao, boolean right) {
        // The handedness preference is written before the launcher exists, so the flight screen
        // finds it when it is created; true selects right-hand mode, where the right stick is the
        // throttle.
        SharedPreferencesUtil.putData("isRight", right);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Switch hold = launcher.findViewById(R.id.switch1);
        // Setting the opposite state first makes the second call a real change, so the switch's
        // checked-change listener fires even if the switch already showed the wanted state.
        hold.setChecked(!dinggao);
        hold.setChecked(dinggao);
        // The click makes the launcher start the flight screen; the intent is captured from the
        // shadow and not launched.
        launcher.findViewById(R.id.a15s_display).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Building MainActivity from the captured intent keeps whatever extras the launcher put
        // into it.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Window focus is reported explicitly, so anything the screen does on gaining focus has
        // run before a test touches it.
        main.get().onWindowFocusChanged(true);
        return main.get();
    }

    @After
    public void tearDown() {
        // main is null only if no test reached the point where openMain builds the screen.
        if (main != null) {
            main.pause().stop().destroy();
        }
        // SettingsActivity.isRight is static and outlives the activity, so it is reset to keep
        // right-hand mode from leaking into the next test.
        SettingsActivity.isRight = false;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0 and the meta state is 0; the coordinates are in the
        // view's own pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses a stick at (fx, fy) of its size, as a finger would, and lets it redraw. */
    private static void press(RockerButton stick, float fx, float fy) {
        // The fractions scale the view size: (1, 0.5) is the right edge at mid-height, and (0.5,
        // 0) is the top centre.
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() * fx, stick.getHeight() * fy);
        // Drawing runs the stick's onDraw, which the tests rely on before they read its offsets or
        // the next frame.
        draw(stick);
    }

    private static void draw(View view) {
        // Uses a full-size ARGB_8888 bitmap for each call, so the view must already be laid out:
        // createBitmap throws IllegalArgumentException for a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps a trim beyond its thumb: up is to the right, or above on the upright bar. */
    private static void tap(Myctrlbar bar, boolean up, int times) {
        // A bar taller than it is wide counts as upright. Then x is the middle and y is row 0 (up)
        // or the last row (down); otherwise y is the middle and x is the last column (up) or
        // column 0 (down).
        boolean upright = bar.getHeight() > bar.getWidth();
        float x = upright ? bar.getWidth() / 2f : up ? bar.getWidth() - 1 : 0;
        float y = upright ? (up ? 0 : bar.getHeight() - 1) : bar.getHeight() / 2f;
        // Only ACTION_DOWN events are sent, one per pass, and no ACTION_UP between them; each pass
        // counts as one trim step.
        for (int i = 0; i < times; i++) {
            touch(bar, MotionEvent.ACTION_DOWN, x, y);
        }
    }

    /** The next control frame UDPManger sends, read from its own send log: one tick of the screen. */
    public static byte[] nextFrame() throws InterruptedException {
        // Makes at most 10 ticks of 50 ms looper time. The log is cleared at the start of each
        // tick so an earlier send cannot satisfy this one.
        for (int tick = 0; tick < 10; tick++) {
            ShadowLog.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String sent = null;
            // Within a tick, polls up to 50 times with 20 ms real sleeps, about one second,
            // because the send may be logged after the looper has idled; the last matching log
            // line wins.
            for (int wait = 0; wait < 50 && sent == null; wait++) {
                Thread.sleep(20);
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("aaa")) {
                    if (item.msg.startsWith("SendUdp: ")) {
                        // After the 9-character prefix, every non-hex character is dropped, so
                        // separators between bytes do not matter.
                        sent = item.msg.substring(9).replaceAll("[^0-9a-fA-F]", "");
                    }
                }
            }
            if (sent != null) {
                // Two hex digits make one byte: "0A 80" becomes "0A80", which gives 10 and then
                // 128, stored as -128 in a Java byte.
                byte[] frame = new byte[sent.length() / 2];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (byte) Integer.parseInt(sent.substring(2 * i, 2 * i + 2), 16);
                }
                return frame;
            }
        }
        // Ten ticks with nothing logged fail the test.
        throw new AssertionError("no frame sent");
    }

    /**
     * Offsets 1 to 4 hold the four channels. Masking with 0xff turns a signed byte back into 0 to
     * 255, so the byte -5 reads as 251.
     */
    private static int ail(byte[] f) { return f[1] & 0xff; }
    private static int ele(byte[] f) { return f[2] & 0xff; }
    private static int thr(byte[] f) { return f[3] & 0xff; }
    private static int rudd(byte[] f) { return f[4] & 0xff; }

    @Test
    public void sticksBuildTheFramesSentToTheDrone() throws Exception {
        MainActivity activity = openMain(true, false);
        byte[] frame = nextFrame();
        // At rest the frame is 13 bytes long, with every channel at the 128 centre.
        assertEquals(13, frame.length);
        assertEquals('f', frame[0]);
        assertEquals(128, ail(frame));
        assertEquals(128, ele(frame));
        assertEquals(128, thr(frame));
        assertEquals(128, rudd(frame));

        // In left-hand mode, the right stick at its right edge and the left stick at its top drive
        // aileron and throttle to 251; elevator and rudder stay at 128.
        press((RockerButton) activity.findViewById(R.id.rocker_right), 1f, 0.5f);
        press((RockerButton) activity.findViewById(R.id.rocker_left), 0.5f, 0f);
        frame = nextFrame();
        assertEquals(251, ail(frame));
        assertEquals(128, ele(frame));
        assertEquals(251, thr(frame));
        assertEquals(128, rudd(frame));
        // Byte 6 must equal the XOR of bytes 1 through 5.
        assertEquals((byte) (frame[1] ^ frame[2] ^ frame[3] ^ frame[4] ^ frame[5]), frame[6]);
    }

    @Test
    public void trimStepChangesFrameAndIsStored() throws Exception {
        MainActivity activity = openMain(true, false);
        // Each step moves a channel by 2 from 128 and its stored count by 1 from the default 10.
        // One step up on aileron gives 130 and count 11, and two steps down on rudder give 124 and
        // count 8.
        tap((Myctrlbar) activity.findViewById(R.id.bar_aileron), true, 1);
        tap((Myctrlbar) activity.findViewById(R.id.bar_rudder), false, 2);
        tap((Myctrlbar) activity.findViewById(R.id.bar_elevator), true, 1);
        byte[] frame = nextFrame();
        assertEquals(130, ail(frame));
        assertEquals(124, rudd(frame));
        assertEquals(130, ele(frame));
        // The elevator's count fell to 9 while its channel rose to 130, so the upright bar stores
        // its count in the opposite direction to the channel.
        assertEquals(9, SharedPreferencesUtil.getData("right2", 10));
        assertEquals(11, SharedPreferencesUtil.getData("right1", 10));
        assertEquals(8, SharedPreferencesUtil.getData("left1", 10));

        // Closing and reopening the screen shows that the stored count 11 restores both the
        // aileron bar and its +2 offset in the first frame.
        main.pause().stop().destroy();
        activity = openMain(true, false);
        assertEquals(11, ((Myctrlbar) activity.findViewById(R.id.bar_aileron)).getcutnum());
        assertEquals(130, ail(nextFrame()));
    }

    @Test
    public void altitudeHoldAndRightHandModeSetTheSticks() throws Exception {
        // Altitude hold on: the throttle springs back to the centre.
        MainActivity activity = openMain(true, false);
        RockerButton left = activity.findViewById(R.id.rocker_left);
        // The stick is pressed at the top and released. With hold on, the next frame's throttle is
        // back at 128.
        press(left, 0.5f, 0f);
        touch(left, MotionEvent.ACTION_UP, 0, 0);
        draw(left);
        assertEquals(128, thr(nextFrame()));
        main.pause().stop().destroy();

        // Altitude hold off: the throttle starts at the bottom and stays where it is released.
        activity = openMain(false, false);
        left = activity.findViewById(R.id.rocker_left);
        draw(left);
        // With hold off, the throttle starts at 0 before any touch.
        assertEquals(0, thr(nextFrame()));
        press(left, 0.5f, 0f);
        touch(left, MotionEvent.ACTION_UP, 0, 0);
        draw(left);
        // After the release, the throttle stays at the 251 it was pushed to.
        assertEquals(251, thr(nextFrame()));
        main.pause().stop().destroy();

        // Right-hand mode: the right stick is the throttle, the left one the direction.
        activity = openMain(true, true);
        // In right-hand mode, the right stick at its bottom gives throttle 4 and the left stick at
        // its left edge gives aileron 4. Untrimmed deflection therefore spans 4 to 251.
        press((RockerButton) activity.findViewById(R.id.rocker_right), 0.5f, 1f);
        press((RockerButton) activity.findViewById(R.id.rocker_left), 0f, 0.5f);
        byte[] frame = nextFrame();
        assertEquals(4, thr(frame));
        assertEquals(4, ail(frame));
    }

    @Test
    public void trackFlightDrivesTheDirectionStickAndEndsCentred() throws Exception {
        MainActivity activity = openMain(true, false);
        DarwView track = activity.findViewById(R.id.darw_view);
        RockerButton direction = activity.findViewById(R.id.rocker_right);
        // btn_track toggles the track view: the first click shows it, and the second click hides
        // it with GONE.
        activity.findViewById(R.id.btn_track).performClick();
        assertEquals(View.VISIBLE, track.getVisibility());

        replayStroke(track, direction);
        assertTrue(ail(nextFrame()) > 128);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s of real time, idling the looper, until the replay has used up every
        // point of the stroke.
        while (!track.getPointList().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stick is redrawn so its centred state is in place before the frame is read.
        draw(direction);
        assertEquals(128, ail(nextFrame()));

        activity.findViewById(R.id.btn_track).performClick();
        assertEquals(View.GONE, track.getVisibility());
    }

    /** Draws a stroke to the right and waits until its replay has moved the direction stick. */
    private static void replayStroke(DarwView track, RockerButton direction) throws Exception {
        // A horizontal stroke from x 10 to x 130 in 20 px steps at y 50, seven positions in all.
        touch(track, MotionEvent.ACTION_DOWN, 10, 50);
        for (int i = 1; i <= 6; i++) {
            touch(track, MotionEvent.ACTION_MOVE, 10 + 20 * i, 50);
        }
        touch(track, MotionEvent.ACTION_UP, 130, 50);
        boolean moved = false;
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s. An x offset above 128 means the replay has pushed the stick to the
        // right of centre.
        while (!moved && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            draw(direction);
            moved = direction.getmOffsetx() > 128;
        }
        assertTrue("replay never moved the stick", moved);
    }

    @Test
    public void newSlowStrokeStopsTheReplayAndKeepsItsPoints() throws Exception {
        MainActivity activity = openMain(true, false);
        DarwView track = activity.findViewById(R.id.darw_view);
        RockerButton direction = activity.findViewById(R.id.rocker_right);
        activity.findViewById(R.id.btn_track).performClick();
        replayStroke(track, direction);

        // 2 px per event, the finger kept down for more ticks than the stroke has points
        touch(track, MotionEvent.ACTION_DOWN, 10, 100);
        // Ten moves of 2 px each, far slower than the first stroke's 20 px steps.
        for (int i = 1; i <= 10; i++) {
            touch(track, MotionEvent.ACTION_MOVE, 10 + 2 * i, 100);
        }
        // About 2.5 s of real time with looper idles, so a running replay would have had time to
        // use up these points.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Five points of the slow stroke are still in the list, so the replay has neither
        // restarted on them nor consumed them.
        assertEquals(5, track.getPointList().size());
        draw(direction);
        assertEquals(128, ail(nextFrame()));
    }

    @Test
    public void trimsStopAtBothEnds() throws Exception {
        MainActivity activity = openMain(true, false);
        Myctrlbar aileron = activity.findViewById(R.id.bar_aileron);
        // Fifteen up steps stop at count 20, ten above the default of 10, so the channel is 128 +
        // 10 × 2 = 148.
        tap(aileron, true, 15);
        assertEquals(20, aileron.getcutnum());
        assertEquals(148, ail(nextFrame()));
        // Twenty-five down steps stop at 0, ten below the default, which gives 128 − 20 = 108.
        tap(aileron, false, 25);
        assertEquals(0, aileron.getcutnum());
        assertEquals(108, ail(nextFrame()));
    }

    @Test
    public void fullDeflectionWithTrimStaysWithinAByte() throws Exception {
        MainActivity activity = openMain(true, false);
        Myctrlbar aileron = activity.findViewById(R.id.bar_aileron);
        RockerButton direction = activity.findViewById(R.id.rocker_right);
        // Trim +20 on top of the full 251 would give 271; the frame clamps it to 255.
        tap(aileron, true, 10);
        press(direction, 1f, 0.5f);
        assertEquals(255, ail(nextFrame()));
        // Twenty down steps move the count from 20 to 0, a trim of −20. The left edge's 4 − 20 =
        // −16 is clamped to 0.
        tap(aileron, false, 20);
        press(direction, 0f, 0.5f);
        assertEquals(0, ail(nextFrame()));
    }
}
