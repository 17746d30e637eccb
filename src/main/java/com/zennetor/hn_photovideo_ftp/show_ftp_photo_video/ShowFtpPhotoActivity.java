/*
 * Activity that lists FTP photos through a shared adapter and drives selection, deletion and a
 * download-progress bar from it. onCreate binds the views, builds the adapter with this activity's
 * Handler and attaches a listener. Clicks switch the adapter's selection mode or delete the chosen
 * items. Listener callbacks are posted to the Handler before they change views. onDestroy closes
 * the adapter's FTP connection and then drops the static reference.
 */
package com.zennetor.hn_photovideo_ftp.show_ftp_photo_video;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.base.BaseActivity;

public class ShowFtpPhotoActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_back;
    private ListView lv_photo;
    private LinearLayout ll_select;
    private LinearLayout ll_delete;
    private ImageView iv_select;
    private LinearLayout ll_down;
    private TextView tv_down;
    /**
     * Built on the thread that creates the activity, so runnables posted from onSelected touch
     * views there, whichever thread calls the listener.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ftp_photo);
        ll_back = findViewById(R.id.ll_back);
        lv_photo = findViewById(R.id.lv_photo);
        ll_select = findViewById(R.id.ll_select);
        ll_delete = findViewById(R.id.ll_delete);
        iv_select = findViewById(R.id.iv_select);
        ll_down = findViewById(R.id.ll_down);
        tv_down = findViewById(R.id.tv_down);
        ll_back.setOnClickListener(this);
        ll_select.setOnClickListener(this);
        ll_delete.setOnClickListener(this);
        ll_down.setOnClickListener(this);
        // The adapter gets the same Handler as the activity. The listener field is already set by
        // field initialisation, so setListener never receives null here.
        ftpPhotoVideoAdapter = new FtpPhotoVideoAdapter(this, handler, true);
        lv_photo.setAdapter(ftpPhotoVideoAdapter);
        ftpPhotoVideoAdapter.setListener(listener);
    }

    /**
     * Static, so other classes can reach it; each onCreate replaces it with a new adapter and
     * onDestroy clears it.
     */
    public static FtpPhotoVideoAdapter ftpPhotoVideoAdapter;

    @Override
    public void onClick(View view) {
        if (view == ll_back) {
            finish();
        } else if (view == ll_select) {
            // Leaving selection mode restores full opacity, clears the choices and redraws the
            // rows so selection marks disappear. Entering it dims the icon to half opacity.
            if (ftpPhotoVideoAdapter.isChoicing) {
                ftpPhotoVideoAdapter.isChoicing = false;
                iv_select.setAlpha((float) 1);
                ftpPhotoVideoAdapter.clearChoose();
                ftpPhotoVideoAdapter.notifyDataSetChanged();
            } else {
                ftpPhotoVideoAdapter.isChoicing = true;
                iv_select.setAlpha((float) 0.5);
            }
        } else if (view == ll_delete) {
            // Delete does nothing unless selection mode is on.
            if (ftpPhotoVideoAdapter.isChoicing) {
                ftpPhotoVideoAdapter.deleteSelectData();
            }
        }
    }

    FtpPhotoVideoAdapter.Listener listener = new FtpPhotoVideoAdapter.Listener() {
        @Override
        public void create_succssed() {

        }

        @Override
        public void onSelected(int positon, int type) {
            Log.d("ccc", "onSelected: var" + type);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // For type 0, positon is used as a percentage. At 0 the bar is hidden; at 42
                    // it shows "downloading 42%".
                    if (type == 0) {
                        if (positon == 0) {
                            ll_down.setVisibility(View.GONE);
                        } else {
                            ll_down.setVisibility(View.VISIBLE);
                        }
                        tv_down.setText("downloading " + positon + "%");
                        Log.d("ShowFtpVideoActivity", "onSelected: " + positon);
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The FTP connection is closed before the static field is cleared, because afterwards the
        // adapter can no longer be reached through it.
        ftpPhotoVideoAdapter.ftpClose();
        ftpPhotoVideoAdapter = null;

    }
}
