package com.zennetor.hn_photovideo_ftp.photovideo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennetor.hn_photovideo_ftp.data.AppData;
import com.zennetor.hn_photovideo_ftp.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图翻页：第 i 页显示 PhotoVideoAdapter.photoVideoDataList 的第 i 项
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

    private Context context;
    // 点击大图时的处理（关闭大图）
    private View.OnClickListener listener;

    private List<ImageView> imageViewList = new ArrayList<ImageView>();

    public PhotoViewPagerAdapter(Context context, View.OnClickListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        updata(false);
    }

    @Override
    public int getCount() {
        return imageViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // 删除文件后每页都重新生成，旧页不能留下
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = imageViewList.get(position);
        if (imageView.getDrawable() == null) {
            // 用到时才读取图片
            imageView.setImageBitmap(BitmapUtils.createImageThumbnailScale(AppData.Path_Photo_Video_Save + "/"
                    + PhotoVideoAdapter.photoVideoDataList.get(position).name, 1920));
        }
        container.addView(imageView);
        return imageView;
    }

    /**
     * 刷新数据：每个文件一页
     */
    public void updata(boolean refresh) {
        imageViewList.clear();
        for (int i = 0; i < PhotoVideoAdapter.photoVideoDataList.size(); i++) {
            ImageView imageview = new ImageView(context);
            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageview.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageview.setOnClickListener(listener);
            imageViewList.add(imageview);
        }
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }
}
