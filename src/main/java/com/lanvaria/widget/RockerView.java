package com.lanvaria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvaria.interfaces.RudderListener;
import com.lanvaria.utils.MathUtils;

/**
 * Stick with a wheel for MotionView. The geometry is fixed when the view is made (wheel centre
 * 280,280 px), because MotionView's tilt maths scales by 280 even while the view is GONE.
 */
public class RockerView extends View {

    private RudderListener mRudderListener;
    private Point mWheelPoint = new Point(280, 280);
    private int mRockerRadius = 80;
    private int mWheelRadius = 200;
    /**
     * 吸附半径: 这以内的点被拉到轮盘上
     */
    private int mAttachRadius = 280;
    private Point mRockerPoint = new Point(mWheelPoint);
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RockerView(Context context) {
        super(context);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWheelPoint.x * 2, mWheelPoint.y * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(0x66888888);
        canvas.drawCircle(mWheelPoint.x, mWheelPoint.y, mAttachRadius, mPaint);
        mPaint.setColor(0xFFEEEEEE);
        canvas.drawCircle(mRockerPoint.x, mRockerPoint.y, mRockerRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setRockerBack();
        } else if (MathUtils.getLength(mWheelPoint, new Point((int) event.getX(), (int) event.getY())) <= mAttachRadius) {
            if (inCircle(event.getX(), event.getY()))
                mRockerPoint.set((int) event.getX(), (int) event.getY());
            else
                mRockerPoint = MathUtils.getBorderPoint(mWheelPoint, new Point((int) event.getX(), (int) event.getY()), mWheelRadius);
        } else {
            return true;
        }
        invalidate();
        if (mRudderListener != null) {
            // 通道值 0..255, 中位 128, x 向右, y 向上
            int x = 128 + (mRockerPoint.x - mWheelPoint.x) * 128 / mWheelRadius;
            int y = 128 + (mWheelPoint.y - mRockerPoint.y) * 128 / mWheelRadius;
            mRudderListener.onSteeringWheelChanged(action, new Point(Math.max(0, Math.min(255, x)), Math.max(0, Math.min(255, y))));
        }
        return true;
    }

    public void setRudderListener(RudderListener rudderListener) {
        mRudderListener = rudderListener;
    }

    /**
     * 摇杆回中, 不上报
     */
    public void setRockerBack() {
        mRockerPoint.set(mWheelPoint.x, mWheelPoint.y);
    }

    public Point getmWheelPoint() {
        return mWheelPoint;
    }

    public int getWheelRadius() {
        return mWheelRadius;
    }

    public int getAttachRadius() {
        return mAttachRadius;
    }

    public boolean inCircle(float x, float y) {
        return MathUtils.inCircle(x, y, mWheelPoint, mWheelRadius);
    }

    /**
     * 摇杆移到 point(px), 不上报
     */
    public void setRockerPosition(Point point) {
        mRockerPoint.set(point.x, point.y);
    }
}
