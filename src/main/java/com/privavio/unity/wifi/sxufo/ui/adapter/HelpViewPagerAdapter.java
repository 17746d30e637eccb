/*
 * Shows a fixed set of full-screen help images, one per pager page. The constructor picks the
 * image set from type and builds one ImageView per image. The pager then asks for pages by
 * position, and instantiateItem and destroyItem attach and detach those prebuilt views.
 */
package com.privavio.unity.wifi.sxufo.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privavio.unity.wifi.sxufo.R;

import java.util.ArrayList;
import java.util.List;

public class HelpViewPagerAdapter extends PagerAdapter {

    // 放图片的数组
    // 帮助页面的图片资源
    private int[] images = new int[] { R.mipmap.aihelp1, R.mipmap.aihelp2,
            R.mipmap.aihelp3 };

    private Context context;

    /**
     * Holds one prebuilt ImageView per entry of images, at the same index. Its size must match
     * getCount, because pages are looked up here by position.
     */
    private List<ImageView> imageViewList = new ArrayList<ImageView>();

    /**
     * 构造方法
     *
     * @param context
     * @param type
     */
    public HelpViewPagerAdapter(Context context, int type) {
        super();
        this.context = context;
        // 帮助页面的图片资源
        if (type == 1) {
            images = new int[] { R.mipmap.aihelp1, R.mipmap.aihelp2,
                    R.mipmap.aihelp3 };
        } else if (type == 0) {
            images = new int[] { R.mipmap.aihelpz1, R.mipmap.aihelpz2,
                    R.mipmap.aihelpz3, R.mipmap.aihelpz4 };
        }
        // 需要放的图片数目改变后，刷新数据
        updata(false);
    }

    // 重载方法，返回数组长度
    @Override
    public int getCount() {
        return images.length;
    }

    // 重载方法，判断view是不是我们需要显示的数据
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // 重载方法，去除position对应的view
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the prebuilt view so that a later instantiateItem for the same position can add
        // it again.
        container.removeView(imageViewList.get(position));
    }

    // 重载方法，设置数据
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reuses the view built for this position rather than creating a new one. The view itself
        // is returned as the page key, which isViewFromObject matches by identity.
        imageViewList.get(position).setBackgroundResource(images[position]);
        container.addView(imageViewList.get(position));
        return imageViewList.get(position);
    }

    /**
     *
     * 刷新数据
     */
    public void updata(boolean refresh) {
        // Rebuilds every view from the current images array. Pass true to notify an attached pager
        // after the array has changed.
        imageViewList.clear();
        for (int i = 0; i < images.length; i++) {
            ImageView imageview = new ImageView(context);
            // 设置图片缩放方式
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 设置全屏
            imageview.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            imageViewList.add(imageview);
        }
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }
}
