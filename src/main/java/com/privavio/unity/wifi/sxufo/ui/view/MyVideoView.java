/*
 * A VideoView that sizes itself from the parent's measure specs instead of from the video.
 */
package com.privavio.unity.wifi.sxufo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView
{
    public static int WIDTH = 0;
    public static int HEIGHT = 0;

    public MyVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // With an unspecified spec the static WIDTH and HEIGHT are used. Otherwise the size given
        // by the spec is used.
        int width = getDefaultSize(WIDTH, widthMeasureSpec);
        int height = getDefaultSize(HEIGHT, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
