/*
 * Shows the files of one save folder as a grid, three tiles to each list row, and lets the user
 * open, select and delete them. The constructor and updata fill the static photoVideoDataList from
 * getFileName, tag each entry's type with selectTypeVideophoto, and sort it. getView maps row r to
 * list indices 3r, 3r+1 and 3r+2, and photo_video draws each tile. Taps go to photoOnClick, which
 * either toggles selection while isChoicing is set or drives the static views of
 * LookPhotoActivity. showNormalDialog deletes the selected files, and because the list and
 * isChoicing are static, every adapter instance shares them.
 */
package com.zennetor.hn_photovideo_ftp.photovideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.base.PhotoVideoChooseActivity;
import com.zennetor.hn_photovideo_ftp.data.AppData;
import com.zennetor.hn_photovideo_ftp.utils.BitmapUtils;
import com.zennetor.hn_photovideo_ftp.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PhotoVideoAdapter extends BaseAdapter {

    private String tag = this.getClass().getSimpleName();

    /**
     * Static and shared by all instances; each new adapter replaces it with a fresh list, so
     * earlier instances then read the new one.
     */
    public static List<PhotoVideoData> photoVideoDataList;
    /**
     * List index of the video last opened through photoOnClick.
     */
    public int chooseVideoNum = 0;
    public String Path;
    private Listener mListener;

    private Context context;
    /**
     * Overwritten on every getView call, so it only ever refers to the row built last.
     */
    private ViewHolder holder;

    /**
     * Video thumbnails are decoded on a worker thread and posted through this handler so the
     * ImageView is updated on the handler's thread.
     */
    private Handler handler;
    /**
     * File names from the most recent getFileName call, in the order listFiles returned them.
     */
    public  Vector<String> vector ;

    public PhotoVideoAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        Path = AppData.Path_Photo_Video_Save;
        // Reset here, so building a new adapter also leaves selection mode for every instance.
        isChoicing = false;
        vector =  getFileName(AppData.Path_Photo_Video_Save,PhotoVideoChooseActivity.isphoto);
        Log.d(tag, "PhotoVideoAdapter: vector = " + vector.size());
        PhotoVideoData photoVideoData;
        photoVideoDataList = new ArrayList<>();
        for (int i = 0; i < vector.size(); i++) {
            photoVideoData = new PhotoVideoData();
            photoVideoData.name = vector.get(i);
            photoVideoData.isPhotoOrVideo = selectTypeVideophoto(vector.get(i));
            photoVideoDataList.add(photoVideoData);
        }
        sort();
    }

    /**
     * When true, taps toggle isChoose and photo_video shows each tile's check overlay; when false,
     * taps open the file.
     */
    public static boolean isChoicing;

    @Override
    public int getCount() {
        // Rounds up to whole rows of three: 7 entries give 7 / 3 = 2 with remainder 1, so 3 rows,
        // the last holding one tile.
        return photoVideoDataList.size() % 3 == 0 ? (photoVideoDataList.size() / 3) : (photoVideoDataList.size() / 3 + 1);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the row index, not a list index.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        // A new row view is inflated on every call and the recycled view is ignored, so tiles
        // never carry state over from another row.
        holder = new ViewHolder();
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_listview_photo_video, viewgroup, false);
        holder.iv1 = itemView.findViewById(R.id.iv1);
        holder.iv2 = itemView.findViewById(R.id.iv2);
        holder.iv3 = itemView.findViewById(R.id.iv3);
        holder.iv1_1 = itemView.findViewById(R.id.iv1_1);
        holder.iv2_2 = itemView.findViewById(R.id.iv2_2);
        holder.iv3_3 = itemView.findViewById(R.id.iv3_3);
        holder.tv1 = itemView.findViewById(R.id.tv1);
        holder.tv2 = itemView.findViewById(R.id.tv2);
        holder.tv3 = itemView.findViewById(R.id.tv3);
        holder.tv_name_1 = itemView.findViewById(R.id.tv_name_1);
        holder.tv_name_2 = itemView.findViewById(R.id.tv_name_2);
        holder.tv_name_3 = itemView.findViewById(R.id.tv_name_3);

        // The first slot needs no bounds check: getCount only creates a row when at least index 3r
        // exists.
        photo_video(photoVideoDataList.get(position * 3), holder.iv1, holder.iv1_1, holder.tv1, holder.tv_name_1, position * 3);
        holder.iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoOnClick(position * 3);
            }
        });

        if (photoVideoDataList.size() > (position * 3 + 1)) {
            photo_video(photoVideoDataList.get(position * 3 + 1), holder.iv2, holder.iv2_2, holder.tv2, holder.tv_name_2, position * 3 + 1);
            holder.iv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoOnClick(position * 3 + 1);
                }
            });
        } else {
            // Slots past the end of the list are blanked and their name and overlay hidden, so the
            // last row can show one or two tiles.
            holder.iv2.setImageBitmap(null);
            holder.tv_name_2.setVisibility(View.INVISIBLE);
            holder.iv2_2.setVisibility(View.INVISIBLE);
        }
        if (photoVideoDataList.size() > (position * 3 + 2)) {
            photo_video(photoVideoDataList.get(position * 3 + 2), holder.iv3, holder.iv3_3, holder.tv3, holder.tv_name_3, position * 3 + 2);
            holder.iv3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoOnClick(position * 3 + 2);
                }
            });
        } else {
            holder.iv3.setImageBitmap(null);
            holder.tv_name_3.setVisibility(View.INVISIBLE);
            holder.iv3_3.setVisibility(View.INVISIBLE);
        }
        return itemView;
    }

    private class ViewHolder {
        private ImageView iv1, iv2, iv3, iv4, iv1_1, iv2_2, iv3_3, iv4_4;
        private TextView tv1, tv2, tv3, tv4, tv_name_1, tv_name_2, tv_name_3;
    }

    private Map<String,String> durationMap = null;

    /**
     * The type is chosen by file extension, independent of isPhotoOrVideo. Thumbnails are cached
     * in photoVideoData.bitmap, so each file is decoded once for as long as the list holds its
     * entry. The total argument is not read.
     */
    private void photo_video(PhotoVideoData photoVideoData, ImageView iv, ImageView iv_x, TextView tv, TextView tv_name, int total) {
        String filename = photoVideoData.name;
        if (!TextUtils.isEmpty(filename) && (filename.endsWith(".png") || filename.endsWith(".PNG") ||
                filename.endsWith(".JPEG") || filename.endsWith(".jpeg") || filename.endsWith(".jpg") || filename.endsWith(".JPG"))) {
            tv_name.setVisibility(View.VISIBLE);
            tv_name.setText(filename);
            String path = AppData.Path_Photo_Video_Save+"/"+photoVideoData.name;
            Log.d("aaa", "photo_video: "+path);
            if (photoVideoData.bitmap == null) {
                // Photos are scaled on the calling thread with 800 passed as the size bound; if
                // decoding returns null, nothing is cached and the image view is left unchanged.
                Bitmap bitmap = BitmapUtils.createImageThumbnailScale(path, 800);
                if (bitmap != null) {
                    photoVideoData.bitmap = bitmap;
                    iv.setImageBitmap(bitmap);
                }
            } else {
                iv.setImageBitmap(photoVideoData.bitmap);
            }
        } else if (!TextUtils.isEmpty(filename) && (filename.endsWith(".mov") || filename.endsWith(".MOV")
                || filename.endsWith(".mp4") || filename.endsWith(".MP4") ||
                filename.endsWith(".avi") || filename.endsWith(".AVI"))) {

            tv_name.setText(filename);
            tv_name.setVisibility(View.VISIBLE);
            // A duration is shown only when durationMap holds an entry for this exact file name;
            // otherwise tv keeps its text from the layout.
            if(durationMap!=null && durationMap.size()>0){
                if (durationMap.get(filename)!=null){
                    tv.setText(durationMap.get(filename));
                }
            }

            if (photoVideoData.bitmap != null) {
                iv.setImageBitmap(photoVideoData.bitmap);
            } else {
                // Load the video thumbnail off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(AppData.Path_Photo_Video_Save+"/"+photoVideoData.name);
                        // A file that has vanished, or a decode that throws or returns null,
                        // leaves no cached bitmap, so the next draw of this tile tries again.
                        if (file.exists()) {
                            Bitmap bitmap = null;
                            try {
                                bitmap = UIUtils.getVideoBitmap(AppData.Path_Photo_Video_Save+"/"+ photoVideoData.name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (bitmap != null) {
                                photoVideoData.bitmap = bitmap;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv.setImageBitmap(photoVideoData.bitmap);
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        } else {
            // Any other extension gets the generic file icon; its name label is not set.
            iv.setImageResource(R.mipmap.ic_file);
            Log.d("ccc", "photo_video: uav5");
        }

        // Outside selection mode the overlay's visibility is left untouched, as the freshly
        // inflated layout defines it.
        if (isChoicing) {
            if (photoVideoData.isChoose) {
                iv_x.setVisibility(View.VISIBLE);
            } else {
                iv_x.setVisibility(View.INVISIBLE);
            }
        }
    }

    public PhotoVideoAdapter.Listener getListener() {
        return mListener;
    }

    public void setListener(PhotoVideoAdapter.Listener mListener) {
        this.mListener = mListener;
    }

    /**
     * The positive button deletes the file of every selected entry from disk and from the list,
     * then refreshes this grid and LookPhotoActivity's pager.
     */
    public void showNormalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.delete));
        builder.setPositiveButton(context.getString(R.string.ok), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < photoVideoDataList.size(); i++) {
                            if (photoVideoDataList.get(i).isChoose) {
                                UIUtils.deleteFile(AppData.Path_Photo_Video_Save+"/"+ photoVideoDataList.get(i).name);
                                photoVideoDataList.remove(i);
                                Log.d(tag, "delete: " + i + " photoVideoDataList:" + photoVideoDataList.size());
                                // Stepping back after a removal re-examines the entry that shifted
                                // into slot i: with entries 1 and 2 selected, removing 1 moves the
                                // old 2 into slot 1, i goes back to 0, and the loop's i++ checks
                                // slot 1 again.
                                i--;
                            }
                        }
                        notifyDataSetChanged();
                        LookPhotoActivity.viewPagerAdapter.updata(true);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();

    }

    /**
     * pos is a list index, not a row index. Indices beyond the list, such as after a deletion, are
     * ignored.
     */
    private void photoOnClick(int pos) {
        if (photoVideoDataList.size() > pos) {
            if (isChoicing) {
                photoVideoDataList.get(pos).isChoose = !photoVideoDataList.get(pos).isChoose;
                Log.d("ggg", "photonClick: " + photoVideoDataList.get(pos).isChoose + " " + pos);
                notifyDataSetChanged();
            } else {
                if (photoVideoDataList.get(pos).isPhotoOrVideo == 1) {
                    // The pager is moved to the same index as the list, so both must hold entries
                    // in the same order.
                    LookPhotoActivity.iv_bg_big.setCurrentItem(pos);
                    LookPhotoActivity.sfv_ijk.setVisibility(View.INVISIBLE);
                    LookPhotoActivity.iv_bg_big.setVisibility(View.VISIBLE);
                } else if (photoVideoDataList.get(pos).isPhotoOrVideo == 2) {
                    chooseVideoNum = pos;
                    // The full path is stored in the static field before LookPhotoActivity.initIJK
                    // is called.
                    playing_video_path = AppData.Path_Photo_Video_Save+"/"+photoVideoDataList.get(pos).name;
                    LookPhotoActivity.iv_bg_big.setVisibility(View.INVISIBLE);
                    LookPhotoActivity.initIJK();
                }
                // The large view is shown for every type code, including 0, which changes nothing
                // else.
                LookPhotoActivity.fl_big.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface Listener {
        void onSelected(int size);
    }

    public static String playing_video_path;

    public class PhotoVideoData {
        public String name = "";
        public Bitmap bitmap = null;
        public boolean isChoose = false;
        public int isPhotoOrVideo = 0;// 0:其他 1：图片 2：视频
        private String time = "";
    }

    public void updata() {
        // Only adds names not yet in the list, also when the list is empty. Entries whose files no
        // longer exist are kept.
        vector =  getFileName(AppData.Path_Photo_Video_Save,  PhotoVideoChooseActivity.isphoto);
        for (int i = 0; i < vector.size(); i++) {
            // The loop runs to j == size as a sentinel: reaching it means no existing entry has
            // this name, so one is appended. With list [a, b] and a new name c, j runs 0, 1
            // without a match, then 2 equals size and c is added.
            for (int j = 0; j <= photoVideoDataList.size(); j++) {
                if (j == photoVideoDataList.size()) {
                    PhotoVideoData data = new PhotoVideoData();
                    data.name = vector.get(i);
                    data.isPhotoOrVideo = selectTypeVideophoto(vector.get(i));
                    photoVideoDataList.add(data);
                    break;
                }
                if (vector.get(i).equals(photoVideoDataList.get(j).name)) {
                    break;
                }
            }
        }
        sort();
        notifyDataSetChanged();
    }


    public int getChooseSum() {
        int sum = 0;
        for (int i = 0; i < photoVideoDataList.size(); i++) {
            if (photoVideoDataList.get(i).isChoose) {
                sum++;
            }
        }
        return sum;
    }

    public void clearChoose() {
        for (int i = 0; i < photoVideoDataList.size(); i++) {
            photoVideoDataList.get(i).isChoose = false;
        }
    }
    /**
     * listFiles returns null when the folder is missing or is not a directory, which gives an
     * empty vector. Subdirectories are skipped.
     */
    public  Vector<String> getFileName(String folder, boolean isphoto) {
        // 获得该文件名称列表Vector
        Vector<String> filename = new Vector<String>();
        File f = new File(folder);
        File files[] = f.listFiles();
        if (files == null){
            return filename;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                continue;
            String pp = files[i].getName();
            // Matches only the last three characters against mp4 or MP4, with no check for a dot;
            // mixed case such as Mp4 is not admitted, and videos are kept only when isphoto is
            // false.
            if (((pp.substring(pp.length() - 3).equals("mp4")) || (pp.substring(pp.length() - 3).equals("MP4")))&& (isphoto == false))
                filename.add(pp);
            // Photos likewise need the last four characters to be jpeg or JPEG, so .jpg and .png
            // files are never listed even though photo_video can draw them.
            if (((pp.substring(pp.length() - 4).equals("jpeg")) || (pp.substring(pp.length() - 4).equals("JPEG"))) && (isphoto == true)) {
                filename.add(pp);
            }
            Log.e("eee", "文件名 ： "+pp);
        }
        return filename;
    }


    /**
     * Returns 2 for an mp4 or MP4 ending, 1 for a jpeg or JPEG ending, and 0 otherwise, matching
     * the codes on isPhotoOrVideo.
     */
    private int selectTypeVideophoto(String path) {
        int isPV = 0;
        if (path.substring(path.length() - 3).equals("mp4") || path.substring(path.length() - 3).equals("MP4")) {
            isPV = 2;
        }
        if ((path.substring(path.length() - 4).equals("jpeg")) || (path.substring(path.length() - 4).equals("JPEG"))) {
            isPV = 1;
        }
        return isPV;
    }

    // 单文件排序
    public  void sort() {
        PhotoVideoData tempPhotoVideoData;
        for (int i = 0; i < photoVideoDataList.size() - 1; i++) {
            // 每一轮确定一个最小值
            for (int j = 0; j < photoVideoDataList.size() - 1 - i; j++) {
                // Bubble sort in descending order of the integer left after dropping each name's
                // last eight characters: 1500_001.mp4 gives 1500, so it sorts ahead of
                // 1200_001.mp4. Every name needs such an integer prefix, because Integer.parseInt
                // throws NumberFormatException otherwise and nothing here catches it. Lists of
                // zero or one entry are left as they are.
                if((Integer.parseInt(photoVideoDataList.get(j).name.substring(0,photoVideoDataList.get(j).name.length()-8)))< (Integer.parseInt(photoVideoDataList.get(j + 1).name.substring(0,photoVideoDataList.get(j + 1).name.length()-8)))) {

                    tempPhotoVideoData = photoVideoDataList.get(j);
                    photoVideoDataList.set(j,photoVideoDataList.get(j + 1));
                    photoVideoDataList.set(j + 1,tempPhotoVideoData);
                }
            }
        }
    }
}
