/*
 * A stepped trim bar, vertical or horizontal by attribute, whose thumb sits at one of 21
 * positions. currentNum runs from 0 to 20, with the centre at 10. A press on either side of the
 * thumb, or a call to setUporDown or setLeftorRight, moves the thumb one step, updates the pixel
 * offset that onDraw applies and plays a click, with a distinct sound at the centre. onMeasure
 * scales both drawables by MainActivity.scale and lays them out. onDraw redraws continuously and
 * converts the offset to a 0 to 63 scale.
 */
package com.privavio.unity.wifi.sxufo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.unity.wifi.sxufo.R;
import com.privavio.unity.wifi.sxufo.ui.activity.MainActivity;

public class Myctrlbar extends View {
    /**
     * The thumb is styleable index 1, the bar index 0, and the orientation flag mtype index 2,
     * which defaults to horizontal.
     */
    private Drawable mThumbDrawable;

    private Drawable mCtrlbarDrawable;

    private int mCtrlbarTop;

    private int mCtrlbarBottom;

    private int mCtrlbarLeft;

    private int mCtrlbarRight;

    private int mCtrlbarWidth;

    private int mCtrlbarHeigh;

    /**
     * Thumb offset along the bar in pixels. mOffsetx is used when horizontal and mOffsety when
     * vertical.
     */
    private int mOffsetx = 0;

    private int mOffsety = 0;

    private int mThumbTop;

    private int mThumbBottom;

    private int mThumbLeft;

    private int mThumbRight;

    private int mThumbWidth;

    private int mThumbHeight;

    /**
     * Lets only the first measure centre the thumb, so later re-measures keep the chosen position.
     */
    private boolean isThumbCentred = false;

    public Myctrlbar(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public Myctrlbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private boolean mtype;// 用来判断滚动条是上下或者左右类型 true为上下，false为左右

    private Context mContext;

    public Myctrlbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
        setSoundEffectsEnabled(true);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyCtrlbar);
        mThumbDrawable = a.getDrawable(1);
        mCtrlbarDrawable = a.getDrawable(0);
        mtype = a.getBoolean(2, false);

        if (mThumbDrawable != null) {
            mThumbDrawable.setCallback(this);
        }

        if (mCtrlbarDrawable != null) {
            mCtrlbarDrawable.setCallback(this);
        }

        invalidate();

        currentNum = 10;

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCtrlbarDrawable != null && mThumbDrawable != null) {
            canvas.save();
            if (mtype)// 上下
            {
                // Bar length 420 with an offset of 200 gives 200 * 63 / 420 = 30, plus 0.5, which
                // truncates to 30.
                mOffsetrealy = countRealVaule(mOffsety, mCtrlbarHeigh);
                mCtrlbarDrawable.setBounds(mCtrlbarLeft, mCtrlbarTop,
                        mCtrlbarRight, mCtrlbarBottom);
                mCtrlbarDrawable.draw(canvas);
                mThumbDrawable.setBounds(mThumbLeft, mThumbTop + mOffsety,
                        mThumbRight, mThumbBottom + mOffsety);
                mThumbDrawable.draw(canvas);
            } else// 左右
            {
                mOffsetrealx = countRealVaule(mOffsetx, mCtrlbarWidth);
                mCtrlbarDrawable.setBounds(mCtrlbarLeft, mCtrlbarTop,
                        mCtrlbarRight, mCtrlbarBottom);
                mCtrlbarDrawable.draw(canvas);

                mThumbDrawable.setBounds(mThumbLeft + mOffsetx, mThumbTop,
                        mThumbRight + mOffsetx, mThumbBottom);
                mThumbDrawable.draw(canvas);

            }
            // Continuous redraw is what shows the offset changes, because the step methods do not
            // invalidate.
            invalidate();
        }
    }

    static final int MAXVALUE = 63;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both drawables must be set, because they are read here without a null check.
        int wh = (int) (mCtrlbarDrawable.getIntrinsicHeight() * MainActivity.scale);
        int ww = (int) (mCtrlbarDrawable.getIntrinsicWidth() * MainActivity.scale);

        int twh = (int) (mThumbDrawable.getIntrinsicHeight() * MainActivity.scale);
        int tww = (int) (mThumbDrawable.getIntrinsicWidth() * MainActivity.scale);

        mCtrlbarWidth = ww;
        mCtrlbarHeigh = wh;

        mThumbWidth = tww;
        mThumbHeight = twh;

        if (mtype)// 上下
        {
            // The cross size is the larger of bar and thumb, with the thinner bar centred. A 40 px
            // bar with a 60 px thumb gives width 60 and a bar left edge of 10.
            if (ww >= tww) {
                setMeasuredDimension(ww, wh);
                mCtrlbarLeft = 0;
                mCtrlbarRight = mCtrlbarLeft + ww;
                mCtrlbarTop = 0;
                mCtrlbarBottom = mCtrlbarTop + wh;

            } else {
                setMeasuredDimension(tww, wh);
                mCtrlbarLeft = (tww - ww) / 2;
                mCtrlbarRight = mCtrlbarLeft + ww;
                mCtrlbarTop = 0;
                mCtrlbarBottom = mCtrlbarTop + wh;
            }
        } else {
            if (wh >= twh) {
                setMeasuredDimension(ww, wh);
                mCtrlbarLeft = 0;
                mCtrlbarRight = mCtrlbarLeft + ww;
                mCtrlbarTop = 0;
                mCtrlbarBottom = mCtrlbarTop + wh;

            } else {
                setMeasuredDimension(ww, twh);
                mCtrlbarLeft = 0;
                mCtrlbarRight = mCtrlbarLeft + ww;
                mCtrlbarTop = (twh - wh) / 2;
                mCtrlbarBottom = mCtrlbarTop + wh;
            }
        }

        // The thumb is centred across the bar and starts at 0 along it. onDraw adds the offset.
        mThumbLeft = mtype?(getMeasuredWidth() - tww)/2:0;
        mThumbRight = mThumbLeft + tww;
        mThumbTop = mtype ? 0:(getMeasuredHeight() - twh)/2;
        mThumbBottom = mThumbTop + twh;
        
        if (!isThumbCentred) {
            if (mtype) {
                // Centre position 10: a length of 420 gives 420 / 21 * 10 = 200.
                mOffsety = mCtrlbarHeigh / 21 * 10;
            } else {
                mOffsetx = mCtrlbarWidth / 21 * 10;
            }
            isThumbCentred = true;
        }

    }

    int currentNum = 10;

    public void setUporDown(boolean isUp) {
        if (isUp) {
            currentNum--;
            if (currentNum < 0) {
                currentNum = 0;
            }
        } else {
            currentNum++;
            if (currentNum > 20) {
                currentNum = 20;
            }
        }
        // Step offset is height * currentNum / 21, so position 20 on a 420 px bar is 400.
        mOffsety = mCtrlbarHeigh * currentNum / 21;

        if (currentNum == 10) {
            Playvoice(R.raw.btn_middle);
        } else {
            Playvoice(R.raw.btn_turn);
        }
    }

    public void setLeftorRight(boolean isleft) {
        if (isleft) {
            currentNum--;
            if (currentNum < 0) {
                currentNum = 0;
            }
        } else {
            currentNum++;
            if (currentNum > 20) {
                currentNum = 20;
            }
        }
        // The division truncates before the multiplication. A 430 px bar moves 20 px per step, so
        // position 10 lands at 200, while setcutnum gives 204.
        mOffsetx = mCtrlbarWidth / 21 * currentNum;

        if (currentNum == 10) {
            Playvoice(R.raw.btn_middle);
        } else {
            Playvoice(R.raw.btn_turn);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // 当手指按住
                if (mtype) {
                    // A press beyond the thumb's far edge steps toward 20. Any press before that
                    // edge, including on the thumb itself, steps toward 0. With a 60 px thumb at
                    // offset 200, y = 261 steps down and y = 250 steps up.
                    if (y > mThumbHeight + mOffsety) {
                        setUporDown(false);
                    } else {
                        setUporDown(true);
                    }
                } else {
                    if (x > mThumbWidth + mOffsetx) {
                        setLeftorRight(false);
                    } else {
                        setLeftorRight(true);
                    }
                }
                break;
            }
        }

        return true;
    }

    private int mOffsetrealx = 0;

    private int mOffsetrealy = 0;

    // 以下为换算
    public int countRealVaule(int num, double cons) {
        // Scales an offset to a 0 to MAXVALUE range and rounds to the nearest integer.
        return (int) (((num * MAXVALUE) / cons) + 0.5f);
    }

    public int getcutnum() {
        return currentNum;
    }

    public void setcutnum(int c) {
        // c is used as given, without the 0 to 20 clamp of the step methods, and no click is
        // played.
        currentNum = c;
        if (mtype) {
            mOffsety = c * mCtrlbarHeigh / 21;
        } else {
            mOffsetx = c * mCtrlbarWidth / 21;
        }
    }

    // 播放声音
    private void Playvoice(int rid) {
        // The click is skipped when music volume is zero. Each click creates its own MediaPlayer,
        // which releases itself when playback completes.
        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int playVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (playVolume != 0) {
            MediaPlayer mMbp = MediaPlayer
                    .create(mContext, rid);
            mMbp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (player != null) {
                        player.stop();
                        player.release();
                    }
                }
            });
            mMbp.start();
        }
    }
}
