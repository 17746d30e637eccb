/*
 * Draws a joystick as a thumb image over a track image, both centered in the view and scaled by
 * MainActivity.scale, and turns the thumb's pixel offset from center into 0–256 axis values with
 * 128 at rest. Touch events, setXY, setange and the offset setters move the pixel offsets
 * mOffsetx/mOffsety. Touch and setXY clamp them to a circle of radius trackHeight/2 −
 * thumbHeight/2. Each onDraw draws at those offsets, recomputes mOffsetrealx/y from them and
 * requests another draw, so the axis values follow the thumb on the next frame. onMeasure sets the
 * sizes every other method reads, so the range is zero until it has run. In vertical type, release
 * recenters only x and keeps y.
 */
package com.privavio.unity.wifi.sxufo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.ui.activity.MainActivity;

/**
 * 摇杆控件
 */

public class RockerButton extends View {
    /**
     * The mRocker* bounds are given to the track drawable and the mTrack* bounds to the thumb
     * drawable, all relative to the view center.
     */
    private int mRockerTop;
    private int mRockerRight;
    private int mRockerLeft;
    private int mRockerBottom;
    private int mTrackTop;
    private int mTrackRight;
    private int mTrackLeft;
    private int mTrackBottom;
    private int mRockerWidth;
    private int mRockerHeigh;
    private int mTrackWidth;
    private int mTrackHeigh;
    /**
     * Full scale of the axis values: an offset of −range maps to 0 and +range to MAXVALUE.
     */
    static final int MAXVALUE = 256;
    int MINRANK = 0;
    private Context mContext;
    private Drawable mTrackDrawable;
    private Drawable mThumbDrawable;
    private int mThumbWidth;
    private int mThumbHeight;
    /**
     * Thumb pixel offset from the view center; positive y points down, as in screen coordinates.
     */
    private int mOffsetx = 0;
    private int mOffsety = 0;
    /**
     * Axis values in 0..256, 128 at center; onDraw negates the y offset, so y grows as the thumb
     * moves up.
     */
    private int mOffsetrealx = 128;
    private int mOffsetrealy = 128;
    Boolean mVtype;
    /**
     * Set true by touch down and move, and by onMeasure in vertical type.
     */
    boolean istouch = false;
    /**
     * Holds the y offset saved by sertype when leaving vertical type; onMeasure starts it at the
     * bottom edge of the range.
     */
    private int lasroffsety = 0;

    public RockerButton(Context context) {
        this(context, null);
    }

    public RockerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RockerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Without this a plain View may skip onDraw, and the joystick would never paint.
        setWillNotDraw(false);
        setSoundEffectsEnabled(true);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyRockerButton);
        // 属性下标：1 = 竖直类型，2 = 摇杆图，3 = 背景图
        mThumbDrawable = a
                .getDrawable(2);
        mTrackDrawable = a
                .getDrawable(3);
        mVtype = a.getBoolean(1, false);
        // The callback lets each drawable ask this view to redraw itself.
        if (mThumbDrawable != null)
            mThumbDrawable.setCallback(this);
        if (mTrackDrawable != null)
            mTrackDrawable.setCallback(this);
        invalidate();
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    int addsoce;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTrackDrawable != null && mThumbDrawable != null) {
            canvas.save();
            // Moving the origin to the center lets the center-relative bounds from onMeasure be
            // used unchanged.
            canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);

            //画背影
            mTrackDrawable.setBounds(mRockerLeft, mRockerTop, mRockerRight, mRockerBottom);
            mTrackDrawable.draw(canvas);
            //画摇杆
            mThumbDrawable.setBounds(mTrackLeft + mOffsetx, mTrackTop + mOffsety,
                    mTrackRight + mOffsetx, mTrackBottom + mOffsety);
            mThumbDrawable.draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.translate(canvas.getWidth() / 2 + mOffsetx, canvas.getHeight() / 2 + mOffsety);
            if (istouch) {
                addsoce += 5;
                canvas.rotate(addsoce);
            }else {
                canvas.drawColor(Color.TRANSPARENT);
                canvas.rotate(0);
            }
            canvas.restore();

            //-- 根据比例转换为0-256范围值；
            double rang =  (mTrackHeigh/2 - mThumbHeight/2);
            mOffsetrealx = countRealVaule(mOffsetx,rang);
            mOffsetrealy = countRealVaule(-mOffsety,rang);
            if (mVtype) {

            } else {

            }

            // Asking for a redraw on every frame keeps the axis values in step with offsets
            // changed outside onDraw.
            invalidate();//重绘；
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are the drawables' intrinsic sizes times the shared scale factor, truncated to
        // whole pixels.
        int trackH = (int) (mTrackDrawable.getIntrinsicHeight() * MainActivity.scale);
        int trackW = (int) (mTrackDrawable.getIntrinsicWidth() * MainActivity.scale);
        int thumbH = (int) (mThumbDrawable.getIntrinsicHeight() * MainActivity.scale);
        int thumbW = (int) (mThumbDrawable.getIntrinsicWidth() * MainActivity.scale);
        //摇杆背影：
        mRockerWidth = Math.max(trackW, thumbW);
        mRockerHeigh = Math.max(trackH, thumbH);

        //摇杆：
        mTrackLeft = -thumbW / 2;
        mTrackRight = -thumbW / 2 + thumbW;
        mTrackTop = -thumbH / 2;
        mTrackBottom = -thumbH / 2 + thumbH;

        //摇杆背影：
        mRockerLeft = -trackW / 2;
        mRockerRight = -trackW / 2 + trackW;
        mRockerTop = -trackH / 2;
        mRockerBottom = -trackH / 2 + trackH;

        mThumbWidth = thumbW;
        mThumbHeight = thumbH;
        mTrackWidth = trackW;
        mTrackHeigh = trackH;
        if (mVtype&&istouch==false){
            istouch=true;
        }
        // One eighth of the joystick width, e.g. 25 for a width of 200.
        MINRANK = mRockerWidth/8;//触摸的最小范围
        lasroffsety= mTrackHeigh / 2 - mThumbHeight / 2;
        setMeasuredDimension(mRockerWidth, mRockerHeigh);
    }
    public int getmOffsetx() {
        return mOffsetrealx;
    }

    public int getmOffsety() {
        return mOffsetrealy;
    }
    /**
     * radious is a fraction of the range: 0.5 with a range of 50 gives 25 px; the result is not
     * clamped.
     */
    public void setmOffsetx(float radious) {
        double rang =  (mTrackHeigh/2 - mThumbHeight/2);
        mOffsetx = (int) (rang*radious);
    }

    public void setmOffsety(float radious) {
        double rang =  (mTrackHeigh/2 - mThumbHeight/2);
        mOffsety = (int) (rang*radious);
    }

    /**
     * Twist
     * @param angle 弧度
     */
    public void setange(double angle) {
        double rang =  (mTrackHeigh/2 - mThumbHeight/2);
        float fa = (float) 0.25; //不能超过边框
        mOffsetx = - (int) (rang*Math.cos(angle)*fa);
        mOffsety = - (int) (rang*Math.sin(angle)*fa);
    }
    //获取浮点的x、y值，范围-1.0 ----1.0
    public float getxflaotvalue(){
        // 256 gives 1.0, 128 gives 0.0 and 0 gives −1.0.
        return (mOffsetrealx-128)/(float)128.0;
    }

    public float getyflaotvalue(){
        return (mOffsetrealy-128)/(float)128.0;
    }

    /**
     * The next onDraw recomputes this value from mOffsety, so a value set here lasts at most until
     * then.
     */
    public void setrelayoffsety(int mrelayoffsety) {
        this.mOffsetrealy = mrelayoffsety;
    }
    public void setrelayoffsetx(int mrelayoffsetx) {
        this.mOffsetrealx = mrelayoffsetx;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Unmasked actions are compared, so any action not listed here leaves the offsets as they
        // are; returning true keeps the rest of the gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                istouch = true;
                double rang =  (mTrackHeigh/2 - mThumbHeight/2);
                // Touch point converted to an offset from the view center, rounded by adding 0.5
                // before truncation.
                mOffsetx = (int)(event.getX() - mRockerWidth/2 + 0.5F);
                mOffsety = (int)(event.getY() - mRockerHeigh/2 + 0.5F);
                double temp = mOffsetx*mOffsetx + mOffsety*mOffsety;
                double r = Math.sqrt(temp) + 0.5;
                double rx = Math.abs(mOffsetx)/r;
                double ry = Math.abs(mOffsety)/r;
                // Outside the circle the offset is scaled back onto it, keeping its direction:
                // offset (80, 60) with range 50 gives r = 100.5, rx ≈ 0.796 and ry ≈ 0.597, hence
                // (39, 29).
                if (r>=rang){//保证不会越界；
                    if (mOffsetx>0){
                        mOffsetx = Math.abs((int) (rang*rx));
                    }else {
                        mOffsetx = -Math.abs((int) (rang*rx));
                    }
                    if (mOffsety>0){
                        mOffsety = Math.abs((int) (rang*ry));
                    }else {
                        mOffsety = -Math.abs((int) (rang*ry));
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                istouch = true;
                double rangd =  (mTrackHeigh/2 - mThumbHeight/2);
                mOffsetx = (int)(event.getX() - mRockerWidth/2 + 0.5F);
                mOffsety = (int)(event.getY() - mRockerHeigh/2 + 0.5F);
                double tempd = mOffsetx*mOffsetx + mOffsety*mOffsety;
                double rd = Math.sqrt(tempd) + 0.5;
                double rxd = Math.abs(mOffsetx)/rd;
                double ryd = Math.abs(mOffsety)/rd;
                if (rd>=rangd){//保证不会越界；
                    if (mOffsetx>0){
                        mOffsetx = Math.abs((int) (rangd*rxd));
                    }else {
                        mOffsetx = -Math.abs((int) (rangd*rxd));
                    }
                    if (mOffsety>0){
                        mOffsety = Math.abs((int) (rangd*ryd));
                    }else {
                        mOffsety = -Math.abs((int) (rangd*ryd));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Vertical type releases only the x axis, so y keeps its throttle position;
                // otherwise the thumb recenters and the rotation count resets.
                if (mVtype) {
                    mOffsetx = 0;
                }else {
                    mOffsetx = 0;
                    mOffsety = 0;
                    addsoce =0;
                }
                break;
        }
        return true;
    }

    /**
     * Moves the thumb down by half the track width and leaves x unchanged.
     */
    public void setmylefoffset() {
        mOffsety = mTrackWidth / 2;
        invalidate();// 重绘；
    }

    /**
     * Entering vertical type puts the thumb at the bottom of the range, which onDraw turns into a
     * y value of 0; leaving it stores the current y offset before recentering.
     */
    public void sertype(boolean mVtype) {
        this.mVtype = mVtype;
        if (this.mVtype) {
            mOffsetx = 0;
            mOffsety=lasroffsety;
            mOffsety = mTrackHeigh / 2 - mThumbHeight / 2;

        } else {
            mOffsetx = 0;
            lasroffsety=mOffsety;
            mOffsety = 0;
            addsoce =0;
        }
        invalidate();
    }

    /**
     * 响应Twist；
     */
    public void setXY(float offetxx, float offetyy) {
        double rang =  (mTrackHeigh/2 - mThumbHeight/2);
        mOffsetx = (int)(offetxx - mRockerWidth/2 + 0.5F);
        mOffsety = (int)(offetyy - mRockerHeigh/2 + 0.5F);
        double temp = mOffsetx*mOffsetx + mOffsety*mOffsety;
        double r = Math.sqrt(temp) + 0.5;
        double rx = Math.abs(mOffsetx)/r;
        double ry = Math.abs(mOffsety)/r;
        if (r>=rang){//保证不会越界；
            if (mOffsetx>0){
                mOffsetx = Math.abs((int) (rang*rx));
            }else {
                mOffsetx = -Math.abs((int) (rang*rx));
            }
            if (mOffsety>0){
                mOffsety = Math.abs((int) (rang*ry));
            }else {
                mOffsety = -Math.abs((int) (rang*ry));
            }
        }
    }
    //计算实际值；
    public int countRealVaule(int srcVaule, double vaule) {
        double k =MAXVALUE*(srcVaule +  vaule);
        double a = k/(2*vaule);
        return (int) (a);

    }

}
