/*
 * Runs the drone-card gallery against an embedded Apache FtpServer on loopback. setUp starts the
 * server on a free port with an anonymous user whose home is a temporary folder, and publishes the
 * bound port in the system property "drone.ftp.port" before the activity is built. The test fills
 * the card folder, builds ShowFtpPhotoActivity and waits for its list. It then downloads a file,
 * marks and deletes files, and finally taps a file already gone from the card. waitFor mixes real
 * sleeps with main-looper idles because the FTP work completes outside the looper.
 */
package com.zennetor.hn_photovideo_ftp.show_ftp_photo_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.data.AppData;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The drone card's gallery against a real FTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    /**
     * A fresh temporary folder per test stands for the card root; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private FtpServer server;
    private ActivityController<ShowFtpPhotoActivity> controller;

    @Before
    public void setUp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the bound port is read back once the server has
        // started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(card.getRoot().getPath());
        // WritePermission is what allows deletions made through FTP to remove files from the
        // folder.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // The property is set only after start, when the real port is known, and before any test
        // builds the activity.
        System.setProperty("drone.ftp.port", "" + factory.getListener("default").getPort());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller is null when a test failed before building the activity; the server is
            // stopped in every case.
            controller.destroy();
        }
        server.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Each wait has a 10 s deadline and fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(ListView lv) {
        // Row 0 is built fresh with a null convert view, so it reflects the adapter's current
        // data.
        return lv.getAdapter().getView(0, null, lv);
    }

    /** The tile (iv1-3) of the first row that shows this file name, null if none. */
    private View tile(View row, String name) {
        int[] ivs = {R.id.iv1, R.id.iv2, R.id.iv3};
        int[] names = {R.id.tv_name_1, R.id.tv_name_2, R.id.tv_name_3};
        for (int i = 0; i < 3; i++) {
            // The match is on the exact text, so "2.JPG" must be shown with its case kept.
            if (((TextView) row.findViewById(names[i])).getText().toString().equals(name)) {
                return row.findViewById(ivs[i]);
            }
        }
        return null;
    }

    @Test
    public void cardGallery_listsDownloadsAndDeletes() throws Exception {
        byte[] photo = new byte[300000];
        // The fixed seed 7 makes the content repeatable, so the downloaded copy can be compared
        // byte for byte.
        new java.util.Random(7).nextBytes(photo);
        Files.write(new File(card.getRoot(), "1.jpg").toPath(), photo);
        for (String n : new String[]{"2.JPG", "3.jpeg", "4.mp4", "5.txt"}) {
            Files.write(new File(card.getRoot(), n).toPath(), n.getBytes());
        }
        // A directory with a photo-like name, which must not be listed.
        card.newFolder("6.jpg");

        controller = Robolectric.buildActivity(ShowFtpPhotoActivity.class).setup();
        final ShowFtpPhotoActivity activity = controller.get();
        final ListView lv = activity.findViewById(R.id.lv_photo);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        // only the photos, whatever the case of their ending: one row of three
        assertEquals(1, lv.getAdapter().getCount());
        View row = row(lv);
        for (String n : new String[]{"1.jpg", "2.JPG", "3.jpeg"}) {
            assertTrue(n, tile(row, n) != null);
        }

        // a tap downloads the file, with progress, into the phone's folder
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        // The wrapper records every value reported to onSelected and then forwards it to the
        // activity's own listener, so the screen still reacts as usual.
        ShowFtpPhotoActivity.ftpPhotoVideoAdapter.setListener(new FtpPhotoVideoAdapter.Listener() {
            @Override
            public void create_succssed() {
            }

            @Override
            public void onSelected(int positon, int type) {
                progress.add(positon);
                activity.listener.onSelected(positon, type);
            }
        });
        tile(row, "1.jpg").performClick();
        // The download counts as done once more than one report has come in and the last one is 0.
        waitFor(() -> progress.size() > 1 && progress.get(progress.size() - 1) == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The first report is positive and 100 appears among the reports, so progress was reported
        // before the final 0.
        assertTrue(progress.toString(), progress.contains(100) && progress.get(0) > 0);
        // The phone copy lands in AppData.Path_Photo_Video_Save and matches the card's bytes.
        assertTrue(Arrays.equals(photo, Files.readAllBytes(new File(AppData.Path_Photo_Video_Save, "1.jpg").toPath())));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_down).getVisibility());

        // choose mode: mark two, mark and unmark the third, delete on the server
        int reports = progress.size();
        activity.findViewById(R.id.ll_select).performClick();
        row = row(lv);
        tile(row, "1.jpg").performClick();
        tile(row, "2.JPG").performClick();
        tile(row, "3.jpeg").performClick();
        // Tapping 3.jpeg a second time unmarks it, leaving two marks.
        tile(row, "3.jpeg").performClick();
        int marked = 0;
        // Each column has its own mark view, which is visible while that file is chosen.
        for (int id : new int[]{R.id.iv1_1, R.id.iv2_2, R.id.iv3_3}) {
            marked += row(lv).findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(2, marked);
        activity.findViewById(R.id.ll_delete).performClick();
        // The card first drops from six entries to four; the second wait covers the list refresh
        // that follows.
        waitFor(() -> card.getRoot().list().length == 4);
        waitFor(() -> tile(row(lv), "1.jpg") == null && tile(row(lv), "2.JPG") == null);
        assertEquals(new HashSet<>(Arrays.asList("3.jpeg", "4.mp4", "5.txt", "6.jpg")),
                new HashSet<>(Arrays.asList(card.getRoot().list())));
        // taps in choose mode downloaded nothing
        assertEquals(reports, progress.size());

        // a file gone from the card: the bar still ends at 0 and nothing lands on the phone
        assertTrue(new File(card.getRoot(), "3.jpeg").delete());
        // A second ll_select click leaves choose mode, so this tap starts a download again.
        activity.findViewById(R.id.ll_select).performClick();
        progress.clear();
        tile(row(lv), "3.jpeg").performClick();
        waitFor(() -> progress.size() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one report arrives, a 0, and never a positive value, so the bar ends while
        // nothing is saved on the phone.
        assertEquals(Collections.singletonList(0), progress);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_down).getVisibility());
        assertFalse(new File(AppData.Path_Photo_Video_Save, "3.jpeg").exists());
    }
}
