package com.lanvaria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvaria.interfaces.RudderListener;

/**
 * Stick drawn on a round background. It reports channel values 0..255 (centre 128, x to the
 * right, y upwards) while dragged, and springs back to 128,128 on release.
 */
public class RockerBgView extends View {

    private RudderListener mRudderListener;
    private Point mWheelPoint = new Point();
    private int mWheelRadius;
    private int mRockerRadius;
    /**
     * Stick offset from the centre in wheel radii, -1..1; y is positive upwards.
     */
    private float mDx, mDy;
    private boolean mSingle, mVertical;
    private boolean mRightHand, mMotion, mHold;
    private int mSpeed = 2;
    private boolean mTouching;
    private boolean mDrawLine, mWheelVisib = true, mPathVisib;
    private Path mPath = new Path();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RockerBgView(Context context) {
        super(context);
    }

    public RockerBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RockerBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRockerRadius = Math.min(w, h) / 6;
        mWheelRadius = Math.min(w, h) / 2 - mRockerRadius;
        mWheelPoint.set(w / 2, h / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mWheelVisib) {
            mPaint.setStyle(Paint.Style.FILL);
            // 体感 橙色, 右手(手侧) 蓝色, 其余 灰色
            mPaint.setColor(mMotion ? 0x66FF9800 : mRightHand ? 0x662196F3 : 0x66888888);
            canvas.drawCircle(mWheelPoint.x, mWheelPoint.y, mWheelRadius + mRockerRadius, mPaint);
            if (mSingle) {
                mPaint.setColor(0xFFFFFFFF);
                if (mVertical)
                    canvas.drawRect(mWheelPoint.x - 2, mWheelPoint.y - mWheelRadius, mWheelPoint.x + 2, mWheelPoint.y + mWheelRadius, mPaint);
                else
                    canvas.drawRect(mWheelPoint.x - mWheelRadius, mWheelPoint.y - 2, mWheelPoint.x + mWheelRadius, mWheelPoint.y + 2, mPaint);
            }
            mPaint.setColor(mTouching ? 0xFFFF5722 : 0xFFEEEEEE);
            canvas.drawCircle(mWheelPoint.x + mDx * mWheelRadius, mWheelPoint.y - mDy * mWheelRadius, mRockerRadius, mPaint);
        }
        if (mPathVisib) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(6);
            mPaint.setColor(0xFF00E676);
            canvas.drawPath(mPath, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                if (mDrawLine) {
                    mPath.reset();
                    mPath.moveTo(event.getX(), event.getY());
                }
                moveTo(event.getAction(), event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDrawLine)
                    mPath.lineTo(event.getX(), event.getY());
                moveTo(event.getAction(), event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 松手回中; 定高时垂直轴保持
                mTouching = false;
                mDx = 0;
                if (!mHold)
                    mDy = 0;
                report(event.getAction());
                break;
        }
        return true;
    }

    /**
     * 摇杆移到 (x, y)(本视图坐标), 限制在轮盘内, 并上报通道值
     */
    private void moveTo(int action, float x, float y) {
        float dx = x - mWheelPoint.x;
        float dy = mWheelPoint.y - y;
        if (mSingle) {
            if (mVertical)
                dx = 0;
            else
                dy = 0;
        }
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len > mWheelRadius) {
            dx = dx * mWheelRadius / len;
            dy = dy * mWheelRadius / len;
        }
        mDx = dx / mWheelRadius;
        mDy = dy / mWheelRadius;
        report(action);
    }

    private void report(int action) {
        invalidate();
        if (mRudderListener != null)
            mRudderListener.onSteeringWheelChanged(action, new Point(toChannel(mDx), toChannel(mDy)));
    }

    /**
     * 偏移转通道值; 半行程随速度同键盘: 0 -> 43, 1 -> 64, 2 -> 128
     */
    private int toChannel(float d) {
        int range = mSpeed == 0 ? 43 : mSpeed == 1 ? 64 : 128;
        int c = (int) (128 + d * range);
        return Math.max(0, Math.min(255, c));
    }

    public void setRudderListener(RudderListener rudderListener) {
        mRudderListener = rudderListener;
    }

    /**
     * 按通道值显示摇杆, 不上报; 这里 y 向下增长, 同屏幕 (0 = 上, 128 = 中, 255 = 下)
     */
    public void setCtrlPoint(Point point) {
        mDx = (point.x - 128) / 128f;
        mDy = (128 - point.y) / 128f;
        invalidate();
    }

    public void setSingleChannalBackground(boolean vertical, boolean enable) {
        mVertical = vertical;
        mSingle = enable;
        invalidate();
    }

    public void setRightHandBackground(boolean rightHand) {
        mRightHand = rightHand;
        invalidate();
    }

    public void setMotionBackground(boolean motion) {
        mMotion = motion;
        invalidate();
    }

    public void setHold(boolean hold) {
        mHold = hold;
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
    }

    public boolean getState() {
        return mTouching;
    }

    /**
     * 体感模式下且未被按住, 可由体感驱动
     */
    public boolean getMotionReady() {
        return mMotion && !mTouching;
    }

    public void setPosi() {
        mDx = 0;
        mDy = 0;
        invalidate();
    }

    public void onTouchHide(float x, float y) {
        moveTo(MotionEvent.ACTION_MOVE, x, y);
    }

    public void resetRocker() {
        mTouching = false;
        mPath.reset();
        setPosi();
    }

    public void setDrawLineEnable(boolean enable) {
        mDrawLine = enable;
    }

    public void setWheelVisib(boolean visible) {
        mWheelVisib = visible;
        invalidate();
    }

    public void setPathViwVisib(boolean visible) {
        mPathVisib = visible;
        invalidate();
    }
}
