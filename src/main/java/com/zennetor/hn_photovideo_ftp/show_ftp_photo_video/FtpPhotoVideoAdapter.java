package com.zennetor.hn_photovideo_ftp.show_ftp_photo_video;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.data.AppData;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 飞机内存卡（FTP）上的照片或视频列表，每行三个。
 * 连接、列表、下载、删除都在同一个后台线程上按顺序执行，共用一个 FTP 连接直到 ftpClose。
 */
public class FtpPhotoVideoAdapter extends BaseAdapter {

    private String tag = this.getClass().getSimpleName();

    private List<FtpData> ftpDataList = new ArrayList<>();
    private Listener mListener;
    private Context context;
    private Handler handler;
    private boolean isphoto;
    private FTPClient ftpClient = new FTPClient();
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static boolean isChoicing;

    public FtpPhotoVideoAdapter(Context context, Handler handler, boolean isphoto) {
        this.context = context;
        this.handler = handler;
        this.isphoto = isphoto;
        isChoicing = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    /**
     * 登录飞机的 FTP 服务器，列出登录后所在文件夹里的照片（或视频）
     */
    private void connect() {
        try {
            ftpClient.connect(System.getProperty("drone.ftp.host", "192.168.39.1"), Integer.getInteger("drone.ftp.port", 21));
            boolean login = ftpClient.login(System.getProperty("drone.ftp.user", "anonymous"), System.getProperty("drone.ftp.password", ""));
            Log.d(tag, "connect: login " + login);
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            final List<FtpData> list = new ArrayList<>();
            for (FTPFile file : ftpClient.listFiles()) {
                String name = file.getName().toLowerCase();
                boolean photo = name.endsWith(".jpg") || name.endsWith(".jpeg");
                boolean video = name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".mov");
                if (file.isFile() && (isphoto ? photo : video)) {
                    FtpData data = new FtpData();
                    data.name = file.getName();
                    data.size = file.getSize();
                    list.add(data);
                }
            }
            Log.d(tag, "connect: files = " + list.size());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ftpDataList = list;
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.create_succssed();
                    }
                }
            });
        } catch (IOException e) {
            Log.d(tag, "connect: " + e);
        }
    }

    @Override
    public int getCount() {
        // 每行三个，向上取整
        return ftpDataList.size() % 3 == 0 ? (ftpDataList.size() / 3) : (ftpDataList.size() / 3 + 1);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_listview_photo_video, viewgroup, false);
        int[] ivIds = {R.id.iv1, R.id.iv2, R.id.iv3};
        int[] chooseIds = {R.id.iv1_1, R.id.iv2_2, R.id.iv3_3};
        int[] nameIds = {R.id.tv_name_1, R.id.tv_name_2, R.id.tv_name_3};
        for (int i = 0; i < 3; i++) {
            final int pos = position * 3 + i;
            ImageView iv = itemView.findViewById(ivIds[i]);
            ImageView iv_x = itemView.findViewById(chooseIds[i]);
            TextView tv_name = itemView.findViewById(nameIds[i]);
            // 最后一行可能不满，空位不显示
            if (pos >= ftpDataList.size()) {
                tv_name.setVisibility(View.INVISIBLE);
                continue;
            }
            FtpData data = ftpDataList.get(pos);
            iv.setImageResource(R.mipmap.ic_file);
            tv_name.setText(data.name);
            iv_x.setVisibility(isChoicing && data.isChoose ? View.VISIBLE : View.INVISIBLE);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoOnClick(pos);
                }
            });
        }
        return itemView;
    }

    private void photoOnClick(int pos) {
        if (ftpDataList.size() <= pos) {
            return;
        }
        final FtpData data = ftpDataList.get(pos);
        if (isChoicing) {
            // 选择模式下只切换选中状态
            data.isChoose = !data.isChoose;
            notifyDataSetChanged();
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(data);
                }
            });
        }
    }

    /**
     * 下载到手机的照片视频文件夹，onSelected(百分比, 0) 报告进度，完成后 onSelected(0, 0)
     */
    private void download(FtpData data) {
        File file = new File(AppData.Path_Photo_Video_Save, data.name);
        file.getParentFile().mkdirs();
        try {
            InputStream in = ftpClient.retrieveFileStream(data.name);
            if (in == null) {
                throw new IOException(ftpClient.getReplyString());
            }
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long sum = 0;
            int len, percent = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sum += len;
                // 百分比变化时才通知
                if (data.size > 0 && sum * 100 / data.size != percent) {
                    percent = (int) (sum * 100 / data.size);
                    mListener.onSelected(percent, 0);
                }
            }
            out.close();
            in.close();
            Log.d(tag, "download: " + data.name + " " + ftpClient.completePendingCommand());
        } catch (IOException e) {
            Log.d(tag, "download: " + e);
        }
        mListener.onSelected(0, 0);
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    public void clearChoose() {
        for (int i = 0; i < ftpDataList.size(); i++) {
            ftpDataList.get(i).isChoose = false;
        }
    }

    /**
     * 删除服务器上选中的文件，成功后从列表中去掉
     */
    public void deleteSelectData() {
        final List<FtpData> chosen = new ArrayList<>();
        for (FtpData data : ftpDataList) {
            if (data.isChoose) {
                chosen.add(data);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (final FtpData data : chosen) {
                    try {
                        if (ftpClient.deleteFile(data.name)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ftpDataList.remove(data);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (IOException e) {
                        Log.d(tag, "delete: " + e);
                    }
                }
            }
        });
    }

    public void ftpClose() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ftpClient.isConnected()) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                } catch (IOException e) {
                    Log.d(tag, "ftpClose: " + e);
                }
            }
        });
        executor.shutdown();
    }

    public interface Listener {
        void create_succssed();

        void onSelected(int positon, int type);
    }

    private class FtpData {
        public String name = "";
        public long size = 0;
        public boolean isChoose = false;
    }
}
