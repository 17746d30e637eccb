/*
 * A view on which the user draws a stroke with a finger over a background image, then sees the
 * stroke replayed by a plane image moving along the recorded points. Touch events fill
 * mMypointList, and onDraw paints the background, a glowing line through the points and the plane
 * at the current point. Lifting the finger starts a Timer whose ticks run on the main thread
 * through mHandler. Each tick advances flycout, moves the plane and reports the heading through
 * Listener.onSelected. When playback reaches the last point, or a new press cuts it off, the angle
 * resets to zero and onmyStop is called.
 */
package com.privavio.unity.wifi.sxufo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.unity.wifi.sxufo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DarwView extends View {

    /**
     * Background drawable, read from styleable index 0. The plane drawable mFlybg comes from index
     * 1.
     */
    private Drawable mMyprobgDrawable;

    private Drawable mFlybg;

    // /////////////////////放置背景的长宽//////////////////////////////

    private int mMyprobgTop;

    private int mMyprobgBottom;

    private int mMyprobgLeft;

    private int mMyprobgRight;

    private int mMyprobgWidth;

    private int mMyprobgHeigh;

    // ////////////////////////////////////////////////////////////////////////////////

    // /////////////////////放置飞机的长宽//////////////////////////////

    private int mMyflyTop;

    private int mMyflyBottom;

    private int mMyflyLeft;

    private int mMyflyRight;

    private int mMyflyWidth;

    private int mMyflyHeigh;

    /**
     * Interval in milliseconds between playback ticks. It is read only when timersendTask
     * schedules, so a change takes effect at the next playback.
     */
    public long detely = 300;

    Canvas mcavas;

    /**
     * Last recorded touch position, used as the reference for the 2 px move threshold.
     */
    private int mstarx = 0;

    private int mstary = 0;

    private int mendx = 0;

    private int mendy = 0;

    private ArrayList<MyPoint> msave = new ArrayList<MyPoint>();

    // ///////////////////////////////////////////////
    public List<MyPoint> mMypointList;

    // ///////////////////////////////////////////////
    Bitmap bbgbmp;

    private Context mcontext;

    /**
     * onSelected receives the heading in radians from atan2 on each playback tick. onmyStop is
     * called when playback ends and on every new press.
     */
    public interface Listener {
        void onSelected(double angle);

        void onmyStop();
    }

    private Listener mListener;

    public DarwView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public DarwView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public DarwView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
        setSoundEffectsEnabled(true);
        mcontext = context;
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DarwView);
        mMyprobgDrawable = a.getDrawable(0);

        mFlybg = a.getDrawable(1);

        if (mMyprobgDrawable != null) {
            mMyprobgDrawable.setCallback(this);
        }

        if (mFlybg != null) {
            mFlybg.setCallback(this);
        }
        if (mMypointList == null) {
            mMypointList = new ArrayList<MyPoint>();
        }
        // The background attribute must be set, because its intrinsic size is read here without a
        // null check. onMeasure likewise needs both drawables.
        bbgbmp = Bitmap.createBitmap(mMyprobgDrawable.getIntrinsicWidth(),
                mMyprobgDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        mcavas = new Canvas(bbgbmp);

        // Software rendering keeps the BlurMaskFilter glow drawn by onDraw, since mask filters are
        // not rendered under hardware acceleration on many Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        invalidate();

        a.recycle();

        // These paths are kept across segments and frames. path carries the green glow and path2
        // the white core.
        path = new Path();
        path2 = new Path();
    }

    private Path path;
    private Path path2;

    double mFlyangle = 0;

    public double getmFlyangle() {
        return mFlyangle;
    }

    public void setmFlyangle(double mFlyangle) {
        this.mFlyangle = mFlyangle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画背景图片和手指画出的轨迹
        if (mMyprobgDrawable != null) {
            // paint is a 5 px green stroke blurred by radius 10 to make a glow. paintQ is a 7 px
            // solid white stroke drawn after each glow segment.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            BlurMaskFilter mEmboss = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(mEmboss);

            Paint paintQ = new Paint();
            paintQ.setAntiAlias(true);
            paintQ.setColor(Color.WHITE);
            paintQ.setStyle(Paint.Style.STROKE);
            paintQ.setStrokeCap(Paint.Cap.ROUND);
            paintQ.setStrokeJoin(Paint.Join.ROUND);
            paintQ.setStrokeWidth(7);

            canvas.save();
            mMyprobgDrawable.setBounds(mMyprobgLeft, mMyprobgTop, mMyprobgRight,
                    mMyprobgBottom);
            mMyprobgDrawable.draw(canvas);
            canvas.restore();

            // Walks each pair of consecutive points. Points recorded by touch already differ by at
            // least 3 px on one axis, so the TOUCH_TOLERANCE test only skips pairs in a list
            // supplied through setPointList.
            for (int i = 0; i < mMypointList.size() - 1; i++) {

                float lastx = mMypointList.get(i).m_x;
                float lasty = mMypointList.get(i).m_y;
                float nextx = mMypointList.get(i + 1).m_x;
                float nexty = mMypointList.get(i + 1).m_y;

                float dx = Math.abs(nextx - lastx);
                float dy = Math.abs(nexty - lasty);
                float midx = (nextx + lastx) / 2;
                float midy = (nexty + lasty) / 2;

                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // Extends the carried-over path with a curve to the midpoint, using the
                    // earlier point as control. On the first pair this curve is built but not
                    // drawn.
                    path.quadTo(lastx, lasty, midx, midy);
                    if (i != 0)
                        canvas.drawPath(path, paint);

                    path2.quadTo(lastx, lasty, midx, midy);
                    if (i != 0)
                        canvas.drawPath(path2, paintQ);
                    // Restarts at the midpoint and draws a curve with control at the next point
                    // that ends back at the midpoint. For points (0,0) and (10,0) it runs from
                    // (5,0) toward about (7.5,0) and back.
                    path.reset();
                    path.moveTo(midx, midy);
                    path.quadTo(nextx, nexty, midx, midy);
                    canvas.drawPath(path, paint);

                    path2.reset();
                    path2.moveTo(midx, midy);
                    path2.quadTo(nextx, nexty, midx, midy);
                    canvas.drawPath(path2, paintQ);
                }

            }
        }
        canvas.save();
        // Draws the plane only while playback has a current point. Its centred bounds are shifted
        // onto that point, so a 40x30 plane at (100,200) gets bounds 80,185,120,215.
        if (flycout >= 0) {
            mFlybg.setBounds(mMyflyLeft + offsetx, mMyflyTop + offsetf,
                    mMyflyRight + offsetx, mMyflyBottom + offsetf);
            mFlybg.draw(canvas);
        }
        canvas.restore();

        // Requests the next frame at once, so moves made by the timer show up without an
        // invalidate of their own.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Ignores the measure specs. A 500x300 background gives a 600x420 view, and the drawable
        // is stretched to fill it.
        int drawableHeight = (int) (mMyprobgDrawable.getIntrinsicHeight() * 1.4);
        int drawableWidth = (int) (mMyprobgDrawable.getIntrinsicWidth() * 1.2);

        mMyprobgWidth = drawableWidth;
        mMyprobgHeigh = drawableHeight;
        mMyprobgLeft = 0;
        mMyprobgRight = 0 + drawableWidth;
        mMyprobgTop = 0;
        mMyprobgBottom = 0 + drawableHeight;

        int th = mFlybg.getIntrinsicHeight();
        int tw = mFlybg.getIntrinsicWidth();

        mMyflyWidth = tw;
        mMyflyHeigh = th;

        // 飞机图片以当前点为中心绘制
        mMyflyLeft = -mMyflyWidth / 2;

        mMyflyRight = mMyflyLeft + tw;
        mMyflyTop = -mMyflyHeigh / 2;
        mMyflyBottom = mMyflyTop + th;

        setMeasuredDimension(drawableWidth, drawableHeight);

    }

    /**
     * Index of the current playback point. At -1 no playback is running and the plane is hidden.
     */
    int flycout = -1;

    /**
     * Coordinates of the current playback point, added to the plane bounds in onDraw.
     */
    int offsetx = 0;
    int offsetf = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        MyPoint tempPT;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // A new stroke drops the previous points and hides the plane. A playback still
                // running stops the way its end does: angle zeroed, stick centred.
                clancsendtimerTask();
                mFlyangle = 0;
                if (mListener != null) {
                    mListener.onmyStop();
                }
                mMypointList.clear();

                path.reset();
                path.moveTo(event.getX(), event.getY());

                path2.reset();
                path2.moveTo(event.getX(), event.getY());

                flycout = -1;

                break;
            case MotionEvent.ACTION_MOVE:

                mendx = (int) event.getX();
                mendy = (int) event.getY();

                // A point is recorded only when the finger moved more than 2 px on either axis
                // since the last recorded point (or the press), so jitter while holding still adds
                // nothing and a slow drag still adds points.
                if ((Math.abs(mendx - mstarx) > 2)
                        || (Math.abs(mendy - mstary) > 2)) {

                    tempPT = new MyPoint();
                    tempPT.m_x = mendx;
                    tempPT.m_y = mendy;
                    mMypointList.add(tempPT);
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger starts replaying the points just drawn.
                timersendTask();

                break;
        }
        // Updated after every action except an unrecorded MOVE, so the next MOVE compares
        // against the last recorded point.
        mstarx = (int) event.getX();
        mstary = (int) event.getY();
        return true;
    }

    private static final float TOUCH_TOLERANCE = 3;

    public List<MyPoint> getPointList() {
        return mMypointList;
    }

    /**
     * Replaces the list shared by touch input, drawing and playback with the caller's list.
     */
    public void setPointList(List<MyPoint> mytree) {
        mMypointList = mytree;
    }

    /**
     * Empties the points and msave, but leaves any running timer and flycout as they are.
     */
    public void clearpoint() {
        mMypointList.clear();
        msave.clear();
    }

    /**
     * Returns the background height computed in onMeasure, which is 0 before the first measure.
     */
    public int getmywith() {
        return mMyprobgHeigh;
    }

    public Timer mSendTimer;

    /**
     * Created with the view on the thread that constructed it, so ticks posted through it run
     * there rather than on the Timer thread.
     */
    Handler mHandler = new Handler();

    public void timersendTask() {
        clancsendtimerTask();
        // A cancelled Timer cannot schedule again, so each playback gets a new one. The first tick
        // comes 150 ms after lifting, then one every detely ms.
        mSendTimer = new Timer();
        /**
         * 参数1为定时器内执行的内容 参数2为开始执行前的延时毫秒数 参数3为毫秒数间隔
         */
        mSendTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Moves to the next point. With an empty list, flycout becomes 0, which is
                        // already at least size - 1, so playback stops on the first tick.
                        flycout++;
                        if (mMypointList.size() > 0) {
                            offsetx = mMypointList.get(flycout).m_x;
                            offsetf = mMypointList.get(flycout).m_y;
                        }
                        if (mMypointList.size() > 3) {
                            if (flycout >= 1
                                    && flycout <= mMypointList.size() - 2) {
                                // The heading points from the next point back to the current one.
                                // For current (100,100) and next (100,50) it is atan2(50, 0),
                                // which is pi/2. The heading is only computed for lists of more
                                // than three points and for interior indexes.
                                mFlyangle = Math.atan2(
                                        mMypointList.get(flycout).m_y
                                                - mMypointList.get(flycout + 1).m_y,
                                        mMypointList.get(flycout).m_x
                                                - mMypointList.get(flycout + 1).m_x);
                            }
                            if (mListener != null) {
                                mListener.onSelected(mFlyangle);
                            }
                        }
                        // At the last point, playback resets: the plane is hidden, the angle is
                        // zeroed, the timer is cancelled and the stroke is dropped before the
                        // listener hears onmyStop.
                        if (flycout >= mMypointList.size() - 1) {
                            flycout = -1;
                            mFlyangle = 0;
                            clancsendtimerTask();
                            mMypointList.clear();
                            if (mListener != null) {
                                mListener.onmyStop();
                            }
                        }
                    }
                });
            }

        }, 150, detely);
    }

    /**
     * Safe to call repeatedly, since cancelling an already cancelled Timer has no effect.
     * mSendTimer is not cleared.
     */
    public void clancsendtimerTask() {
        if (mSendTimer != null) {
            mSendTimer.cancel();
        }
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

}
