/*
 * Tests the phone-side gallery. setUp empties the save folder, and photo writes JPEGs named by
 * timestamp, so a higher index means a later time and a wider bitmap. open goes through
 * PhotoVideoChooseActivity to LookPhotoActivity using the captured intent. Cells are read by
 * asking the list adapter for a fresh row view that holds three files. The enlarged viewer is
 * reached through static fields on LookPhotoActivity, which the tests read after idling the main
 * looper. The tests cover ordering, blank trailing cells, video playback, choosing and deleting,
 * and a missing folder.
 */
package com.zennetor.hn_photovideo_ftp.photovideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.base.PhotoVideoChooseActivity;
import com.zennetor.hn_photovideo_ftp.data.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * 手机相册：从 PhotoVideoChooseActivity 进入 LookPhotoActivity
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Base time in milliseconds. File i is named T0 plus i minutes, so its name orders the file by
     * time.
     */
    private static final long T0 = 1700000000000L;
    /**
     * Image ids of a row's three cells, indexed by item % 3; NAME holds the matching name labels.
     */
    private static final int[] IV = {R.id.iv1, R.id.iv2, R.id.iv3};
    private static final int[] NAME = {R.id.tv_name_1, R.id.tv_name_2, R.id.tv_name_3};
    private File dir;
    private PhotoVideoChooseActivity choose;
    private LookPhotoActivity activity;

    @Before
    public void setUp() {
        // This is the app's own save folder. mkdirs runs first because listFiles returns null for
        // a missing directory, and the loop would then throw.
        dir = new File(AppData.Path_Photo_Video_Save);
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    // 第 i 张照片宽 10+i，晚 i 分钟
    private String photo(int i) throws Exception {
        // For example, i = 2 gives "1700000120000.jpeg" holding a 12 × 10 image.
        String name = (T0 + i * 60000L) + ".jpeg";
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        Bitmap.createBitmap(10 + i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return name;
    }

    private void open(int buttonId) {
        choose = Robolectric.buildActivity(PhotoVideoChooseActivity.class).setup().get();
        choose.findViewById(buttonId).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        activity = Robolectric.buildActivity(LookPhotoActivity.class, next).setup().get();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lv_photo);
    }

    // 第 item 个文件所在格子的 view
    private View cell(int item, int[] ids) {
        // The row is item / 3 and the cell is item % 3, so item 4 is the middle cell of row 1.
        // Passing null as the convert view gives a fresh row with no recycled state.
        return list().getAdapter().getView(item / 3, null, list()).findViewById(ids[item % 3]);
    }

    private String name(int item) {
        return ((TextView) cell(item, NAME)).getText().toString();
    }

    private void tap(int item) {
        cell(item, IV).performClick();
        // Idling runs any work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photosNewestFirstThreeARowAndTapOpensPager() throws Exception {
        String[] names = new String[5];
        // The files are written out of order, so the list has to sort by timestamp and not by
        // creation order.
        for (int i : new int[]{2, 0, 4, 1, 3}) {
            names[i] = photo(i);
        }
        open(R.id.tv_photo);
        // Five files make two rows of three.
        assertEquals(2, list().getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            // Newest first: cell i shows names[4 − i].
            assertEquals(names[4 - i], name(i));
        }
        assertNotNull(((ImageView) cell(0, IV)).getDrawable());
        // 最后一行只有两个：第三格空白，不能点
        assertEquals(View.INVISIBLE, cell(5, NAME).getVisibility());
        assertFalse(cell(5, IV).hasOnClickListeners());

        // Item 4 is the oldest photo. The pager opens on page 4, so pages follow the list order.
        tap(4);
        assertEquals(View.VISIBLE, LookPhotoActivity.fl_big.getVisibility());
        assertEquals(View.VISIBLE, LookPhotoActivity.iv_bg_big.getVisibility());
        assertEquals(View.INVISIBLE, LookPhotoActivity.sfv_ijk.getVisibility());
        assertEquals(5, LookPhotoActivity.viewPagerAdapter.getCount());
        assertEquals(4, LookPhotoActivity.iv_bg_big.getCurrentItem());
        // Clicking the enlarged frame hides it again.
        LookPhotoActivity.fl_big.performClick();
        assertEquals(View.GONE, LookPhotoActivity.fl_big.getVisibility());
    }

    @Test
    public void updataAddsNewPhotosToAnEmptyList() throws Exception {
        open(R.id.tv_photo);
        assertEquals(0, list().getAdapter().getCount());
        String name = photo(0);
        ((PhotoVideoAdapter) list().getAdapter()).updata();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(name, name(0));
    }

    @Test
    public void tapOnVideoPlaysItsPath() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Four empty videos one minute apart, plus one photo that the video list must leave
            // out.
            new File(dir, (T0 + i * 60000L) + ".mp4").createNewFile();
        }
        photo(9);
        open(R.id.tv_video);
        // 4 个视频：第二行只有一个
        assertEquals(2, list().getAdapter().getCount());
        // Four videos leave row 1 with only its first cell filled, so item 4 is a blank cell that
        // cannot be clicked.
        assertEquals(View.INVISIBLE, cell(4, NAME).getVisibility());
        assertFalse(cell(4, IV).hasOnClickListeners());

        // Item 1 is the second newest video, T0 plus 2 minutes, and it is played from the folder
        // path joined with its name.
        tap(1);
        ShadowVideoView video = shadowOf(LookPhotoActivity.sfv_ijk);
        assertEquals(dir + "/" + (T0 + 2 * 60000L) + ".mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, LookPhotoActivity.sfv_ijk.getVisibility());
        assertEquals(View.INVISIBLE, LookPhotoActivity.iv_bg_big.getVisibility());
        assertEquals(View.VISIBLE, LookPhotoActivity.fl_big.getVisibility());
    }

    @Test
    public void chooseDeleteOkRemovesExactlyTheChosen() throws Exception {
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            names[i] = photo(i);
        }
        open(R.id.tv_photo);
        // Opening and closing the viewer first means its pager already holds five pages when the
        // deletion happens.
        tap(2);
        LookPhotoActivity.fl_big.performClick();
        activity.findViewById(R.id.ll_select).performClick();
        // In choose mode, items 0, 1 and 3 mark names[4], names[3] and names[1], leaving names[2]
        // and names[0].
        tap(0);
        tap(1);
        tap(3);
        activity.findViewById(R.id.ll_delete).performClick();
        // Confirms through the positive button of the latest dialog, then idles so the deletion
        // and refresh finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{names[0], names[2]}, left);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(names[2], name(0));
        assertEquals(names[0], name(1));
        // 大图跟着变：两页，第 i 页是列表第 i 张（宽 12、10）
        assertEquals(2, LookPhotoActivity.viewPagerAdapter.getCount());
        // After a second ll_select click, tapping item 1 opens the viewer on page 1.
        activity.findViewById(R.id.ll_select).performClick();
        tap(1);
        ViewPager pager = LookPhotoActivity.iv_bg_big;
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getChildCount());
        View first = pager.getChildAt(0), second = pager.getChildAt(1);
        // A ViewPager's child order does not have to match page order, so the children are ordered
        // by their left position.
        if (first.getLeft() > second.getLeft()) {
            first = pager.getChildAt(1);
            second = pager.getChildAt(0);
        }
        // Widths 12 and 10 identify photo(2) and photo(0), in list order.
        assertEquals(12, ((ImageView) first).getDrawable().getIntrinsicWidth());
        assertEquals(10, ((ImageView) second).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void missingFolderListsNothing() {
        // setUp has emptied the folder, so delete removes it and the app finds no folder at all.
        dir.delete();
        open(R.id.tv_photo);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(0, LookPhotoActivity.viewPagerAdapter.getCount());
        activity.findViewById(R.id.ll_back).performClick();
        assertTrue(activity.isFinishing());
        choose.findViewById(R.id.ll_back).performClick();
        assertTrue(choose.isFinishing());
    }
}
