/*
 * Builds an on-screen remote-control panel that turns rocker drags, held direction buttons and two
 * hidden touch pads into four channel values and reports them to a MsgCallback. Rocker listeners
 * and the button handler write the shared channel1 to channel4 fields and then call sendValue,
 * which packs all four into a Message bundle; releases call resetValue, which sends an empty
 * bundle through onReset instead. The isRight flag swaps which rocker drives channels 1 and 2
 * versus 3 and 4, and which side's panels, pads and backgrounds are shown. The four mode setters
 * (classical, motion, rocker, hidden) each switch the other modes off before showing their own
 * views, and setDrawLineEnable re-applies whichever mode rockerMode names after changing the
 * drawing flag.
 */
package com.lanvaria.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvaria.bluetoothcar.R;
import com.lanvaria.interfaces.MsgCallback;
import com.lanvaria.interfaces.RudderListener;

public class ManualView extends RelativeLayout
{

    /**
     * Message what code set on each channel message sent through onCallback and on each reset
     * message sent through onReset.
     */
    public static final int MANUAL_VALUE = 0x20006;
    /**
     * 上报体感消息
     */
    public static final int MOTION_VALUE = 0x20005;


    public static final int CTRL_SET_VALUE = 0x20007;
    /**
     * When true, leftRudder feeds channel1 and channel2 and rightRudder feeds channel3 and
     * channel4; when false the pairing is swapped, and side-specific panels, press pads and
     * backgrounds follow the same flag.
     */
    private boolean isRight;
    private Context mContext;
    private MsgCallback msgCallback;
    /**
     * Current channel values sent by sendValue; 0x80 is the centre they start at and return to on
     * release, while 0x00 and 0xff are the extremes the climb and descend buttons use.
     */
    private int channel1 = 0x80, channel2 = 0x80, channel3 = 0x80, channel4 = 0x80;
    /**
     * Last value given to setSpeed; only 0, 1 and 2 change the button extremes.
     */
    private int speed = 2;
    /**
     * Mode that setDrawLineEnable re-applies: 0 classical buttons, 1 motion, 2 rockers, 3 hidden
     * pads, as set by the mode setters or by setMode.
     */
    private int rockerMode = 0;
    private boolean isMotion = false;
    /**
     * True while a motion press pad is held; in motion mode setLeftRudderPoint and
     * setRightRudderPoint move a rocker only while it is true.
     */
    private boolean motionPress = false;
    /**
     * 键盘最大最小值
     */
    private byte channelClassical_max = -0x5B;
    /**
     * Until setSpeed is called the buttons use these speed 0 extremes, even though speed itself
     * starts at 2.
     */
    private byte channelClassical_min = 0x55;
    /**
     * Half of this view's width, added to x in setRightWheelPosition to place the right hidden
     * rocker.
     */
    private int manualViewWidth;

    RelativeLayout classicLeft, classicRight, rightClassicLeft, rightClassicRight;
    ImageView leftUp, leftDown, leftRLeft, leftRRight, leftRUp, leftRDown, rightUp, rightDown, rightLLeft, rightLRight, rightLUp, rightLDown;
    private RockerBgView leftRudder, rightRudder;
    private LeftRockerBgView topRudder;
    private boolean isDrawline;
    private View hide_left, hide_right, leftPress, rightPress;
    /**
     * Half a rocker's width, used to centre a hidden rocker on the touch point.
     */
    private int mWheelRadius;
    /**
     * Number of hidden pads currently held; a released pad is brought back to the front only when
     * this drops to 0.
     */
    private int mClickhide = 0;
    /**
     * Offsets from a hidden pad's down point to the placed rocker's top-left corner, so later move
     * coordinates become positions inside the rocker.
     */
    private float xLeftEvent;
    private float yLeftEvent;
    private float xRightEvent;
    private float yRightEvent;

    int touchCount;
    /**
     * Every constructor inflates the layout first, since initClassicalBtn and topRudderInit look
     * up views that exist only after inflation.
     */
    public ManualView(Context context)
    {
        super(context);
        mContext = context;
        initView(mContext);
        initClassicalBtn();
        topRudderInit();
    }

    public ManualView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initView(mContext);
        initClassicalBtn();
        topRudderInit();
    }

    public ManualView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(mContext);
        initClassicalBtn();
        topRudderInit();
    }

    /**
     * touchListener is already assigned when it is registered here, because field initialisers run
     * after super() and before the constructor body.
     */
    private void initView(Context context) {
        inflate(context, R.layout.view_rx_manual, this);
        hide_left = findViewById(R.id.hide_left);
        hide_right = findViewById(R.id.hide_right);
        leftPress = findViewById(R.id.leftmotion_press);
        rightPress = findViewById(R.id.rightmotion_press);
        leftRudder = findViewById(R.id.leftRudder);
        rightRudder = findViewById(R.id.rightRudder);
        // Each rocker reports an x/y point that fills one channel pair chosen by isRight, after
        // which all four channels are sent.
        leftRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id,Point p) {
                if(isRight == true){
                    channel1 = p.x;
                    channel2 = p.y;
                }else{
                    channel3 = p.x;
                    channel4 = p.y;
                }
                sendValue();
            }
        });
        rightRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id,Point p) {
                if(isRight == true){
                    channel3 = p.x;
                    channel4 = p.y;
                }else{
                    channel1 = p.x;
                    channel2 = p.y;
                }
                sendValue();
            }
        });
        leftPress.setOnTouchListener(touchListener);
        rightPress.setOnTouchListener(touchListener);
        hide_left.setOnTouchListener(touchListener);
        hide_right.setOnTouchListener(touchListener);
    }

    private void topRudderInit() {
        topRudder = findViewById(R.id.topRudder);
        topRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id,Point p) {
                // The top rocker drives channel3 alone, and only while visible, which the shown
                // setters make true in classical and motion modes; it then overwrites what a side
                // rocker wrote to channel3.
                if(topRudder.getVisibility() == VISIBLE){
                    channel3 = p.x;
                    sendValue();
                }
            }
        });
    }

    private void initClassicalBtn() {
        classicLeft = findViewById(R.id.classic_left_layout);
        classicRight = findViewById(R.id.classic_right_layout);
        rightClassicLeft = findViewById(R.id.righthand_classic_left_layout);
        rightClassicRight = findViewById(R.id.righthand_classic_right_layout);
        leftUp = findViewById(R.id.left_up_img);
        leftDown = findViewById(R.id.left_down_img);
        leftRLeft = findViewById(R.id.roll_left_img);
        leftRRight = findViewById(R.id.roll_right_img);
        leftRUp = findViewById(R.id.pitch_up_img);
        leftRDown = findViewById(R.id.pitch_down_img);
        rightUp = findViewById(R.id.left_up_imgr);
        rightDown = findViewById(R.id.left_down_imgr);
        rightLLeft = findViewById(R.id.roll_left_imgr);
        rightLRight = findViewById(R.id.roll_right_imgr);
        rightLUp = findViewById(R.id.pitch_up_imgr);
        rightLDown = findViewById(R.id.pitch_down_imgr);
        // Left-hand and right-hand copies of each button share this handler and map to the same
        // command id.
        leftUp.setOnTouchListener(touchListener);
        leftDown.setOnTouchListener(touchListener);
        leftRLeft.setOnTouchListener(touchListener);
        leftRRight.setOnTouchListener(touchListener);
        leftRUp.setOnTouchListener(touchListener);
        leftRDown.setOnTouchListener(touchListener);

        rightUp.setOnTouchListener(touchListener);
        rightDown.setOnTouchListener(touchListener);
        rightLLeft.setOnTouchListener(touchListener);
        rightLRight.setOnTouchListener(touchListener);
        rightLUp.setOnTouchListener(touchListener);
        rightLDown.setOnTouchListener(touchListener);
    }
    /**
     * 键盘控制指令
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        // Maps the touched view to a command id: 0 to 5 for the six direction buttons, 7 for
        // either motion press pad, 8 and 9 for the hidden pads, and -1 for any view not listed.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                int id = -1;
                switch (v.getId()) {
                    case R.id.left_up_img:
                    case R.id.left_up_imgr:
                        // Only the pressed copy switches to its highlighted image; any release
                        // restores all twelve images.
                        if(v.getId() == R.id.left_up_imgr)
                            rightUp.setBackgroundResource(R.mipmap.btn_on1_pre);
                        else
                            leftUp.setBackgroundResource(R.mipmap.btn_on1_pre);
                        id = 0;
                        break;
                    case R.id.left_down_img:
                    case R.id.left_down_imgr:
                        if(v.getId() == R.id.left_down_imgr)
                            rightDown.setBackgroundResource(R.mipmap.btn_under_the1_pre);
                        else
                            leftDown.setBackgroundResource(R.mipmap.btn_under_the1_pre);
                        id = 1;
                        break;
                    case R.id.roll_left_img:
                    case R.id.roll_left_imgr:
                        if(v.getId() == R.id.roll_left_imgr)
                            rightLLeft.setBackgroundResource(R.mipmap.btn_left_pre);
                        else
                            leftRLeft.setBackgroundResource(R.mipmap.btn_left_pre);
                        id = 2;
                        break;
                    case R.id.roll_right_img:
                    case R.id.roll_right_imgr:
                        if(v.getId() == R.id.roll_right_imgr)
                            rightLRight.setBackgroundResource(R.mipmap.btn_right_pre);
                        else
                            leftRRight.setBackgroundResource(R.mipmap.btn_right_pre);
                        id = 3;
                        break;
                    case R.id.pitch_up_img:
                    case R.id.pitch_up_imgr:
                        if(v.getId() == R.id.pitch_up_imgr)
                            rightLUp.setBackgroundResource(R.mipmap.btn_on2_pre);
                        else
                            leftRUp.setBackgroundResource(R.mipmap.btn_on2_pre);
                        id = 4;
                        break;
                    case R.id.pitch_down_img:
                    case R.id.pitch_down_imgr:
                        if(v.getId() == R.id.pitch_down_imgr)
                            rightLDown.setBackgroundResource(R.mipmap.btn_under_the_pre);
                        else
                            leftRDown.setBackgroundResource(R.mipmap.btn_under_the_pre);
                        id = 5;
                        break;

                    case R.id.hide_left:
                        id = 8;
                        break;
                    case R.id.hide_right:
                        id = 9;
                        break;
                    case R.id.leftmotion_press:
                    case R.id.rightmotion_press:
                        id = 7;
                        break;
                }

                // Motion pads go to the one-argument handler, which only arms or disarms motion
                // input; every other id, including -1, goes to the channel handler.
                if (id == 7)
                    LongTouchSendCmd(event);
                else
                    LongTouchSendCmd(id, event, v);
            }

            // Returning true for every event keeps this view receiving the move, up and cancel
            // events of the same gesture.
            return true;
        }
    };

    /**
     * 锁住中间分割线宽度
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Recomputed here and in onSizeChanged so the right-hand placement offset follows the
        // current width, e.g. a width of 1920 gives 960.
        manualViewWidth = getWidth() / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        manualViewWidth = getWidth() / 2;
        // mWheelRadius ends up with the right rocker's half width here; both wheel placement
        // methods re-read it from the rocker they move before using it.
        mWheelRadius =leftRudder.getWidth()/2;
        mWheelRadius =rightRudder.getWidth()/2;
    }

    public void setMsgCallback(MsgCallback msgCallback)
    {
        this.msgCallback = msgCallback;
    }

    public void setRight(boolean isRight) {
        this.isRight = isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    /**
     * With no callback set nothing is sent, but the channel fields keep their new values and go
     * out with the next send.
     */
    private void sendValue()
    {
        if (msgCallback != null)
        {
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("Channel1", channel1);
            b.putInt("Channel2", channel2);
            b.putInt("Channel3", channel3);
            b.putInt("Channel4", channel4);
            msg.what = MANUAL_VALUE;
            msg.setData(b);
            msgCallback.onCallback(msg);
        }
    }

    /**
     * Carries no channel values, only the MANUAL_VALUE code, and leaves the channel fields as they
     * are.
     */
    public void resetValue() {
        if (msgCallback != null)
        {
            Message msg = new Message();
            Bundle b = new Bundle();
            msg.what = MANUAL_VALUE;
            msg.setData(b);
            msgCallback.onReset(msg);
        }
    }

    /**
     * Records the mode without changing any views; it takes effect the next time setDrawLineEnable
     * re-applies the mode.
     */
    public void setMode(int rockerMode) {
        this.rockerMode = rockerMode;
    }
    /**
     * 手动操作模式设置，设置外框及滚轮
     * 0x00: 普通模式
     * 0x01: 融合模式
     * 0x02: 摇杆模式
     */
    public void setRockerMode(boolean enable) {
        // The other modes are switched off first because their off branches hide the rockers,
        // which this branch then shows again; off branches call no other mode setter, so the
        // mutual calls cannot loop.
        if (enable) {
            rockerMode = 2;
            setHiddenMode(false);
            setClassicalMode(false);
            setMotionMode(false);
            setGun(true);
            topRudder.setVisibility(INVISIBLE);
            rightRudder.setVisibility(VISIBLE);
            leftRudder.setVisibility(VISIBLE);
            // The rocker on the isRight side gets the right-hand background, the other the plain
            // one.
            if (isRight) {
                rightRudder.setRightHandBackground(true);
                leftRudder.setRightHandBackground(false);
            }else {
                rightRudder.setRightHandBackground(false);
                leftRudder.setRightHandBackground(true);
            }
        }else{
            // Hides all three rockers and clears both right-hand backgrounds without calling
            // another mode setter.
            topRudder.setVisibility(INVISIBLE);
            rightRudder.setVisibility(INVISIBLE);
            leftRudder.setVisibility(INVISIBLE);
            rightRudder.setRightHandBackground(false);
            leftRudder.setRightHandBackground(false);
        }
    }
    /**
     * 单通道设置
     */
    public void setSingleChannalMode(boolean enable) {
        // Passing isRight and its negation gives the two rockers opposite first flags, e.g.
        // isRight true gives rightRudder true and leftRudder false.
        rightRudder.setSingleChannalBackground(isRight,enable);
        leftRudder.setSingleChannalBackground(!isRight,enable);
    }
    /**
     * 手动操作模式设置，设置外框及滚轮
     * 0x00: 普通模式
     * 0x01: 融合模式
     * 0x02: 摇杆模式
     */
    public void setMotionMode(boolean isMotion) {
        // Stored before the branch so the point setters below see whether motion mode is on.
        this.isMotion = isMotion;
        if(this.isMotion){
            rockerMode = 1;
            setHiddenMode(false);
            // Switching rocker mode off hides both rockers, so they are made visible again below.
            setRockerMode(false);
            setClassicalMode(false);
            setGun(false);
            topRudder.setVisibility(VISIBLE);
            rightRudder.setVisibility(VISIBLE);
            leftRudder.setVisibility(VISIBLE);
            if (isRight) {
                rightRudder.setMotionBackground(true);
                leftRudder.setMotionBackground(false);
                rightPress.setVisibility(GONE);
                // The press pad sits on the side opposite the motion rocker and stays hidden while
                // drawing is enabled.
                if (!isDrawline) {
                    leftPress.setVisibility(VISIBLE);
                }else {
                    leftPress.setVisibility(GONE);
                }
            }else {
                leftRudder.setMotionBackground(true);
                rightRudder.setMotionBackground(false);
                leftPress.setVisibility(GONE);
                if (!isDrawline) {
                    rightPress.setVisibility(VISIBLE);
                }else {
                    rightPress.setVisibility(GONE);
                }
            }
        }else{
            topRudder.setVisibility(INVISIBLE);
            leftRudder.setMotionBackground(false);
            rightRudder.setMotionBackground(false);
            leftPress.setVisibility(GONE);
            rightPress.setVisibility(GONE);
        }
    }
    /**
     * Shows or hides both press pads together, regardless of isRight or drawing.
     */
    public void setMotionPre(boolean press) {
        if (press) {
            leftPress.setVisibility(VISIBLE);
            rightPress.setVisibility(VISIBLE);
        }else{
            leftPress.setVisibility(GONE);
            rightPress.setVisibility(GONE);
        }
    }
    /**
     * 手动操作模式设置，设置外框及滚轮
     * 0x00: 普通模式
     * 0x01: 融合模式
     * 0x02: 摇杆模式
     */
    public void setClassicalMode(boolean enable) {
        // Turns the other modes off, shows the top rocker and the button panels for the current
        // hand; with drawing enabled the inner panel is made invisible and the rocker on that
        // side, the one setDrawLineEnable uses for drawing, is shown in its place.
        if(enable){
            rockerMode = 0;
            setHiddenMode(false);
            setRockerMode(false);
            setMotionMode(false);
            topRudder.setVisibility(VISIBLE);
            if (isRight) {
                classicLeft.setVisibility(INVISIBLE);
                classicRight.setVisibility(GONE);
                rightClassicRight.setVisibility(VISIBLE);
                if (isDrawline) {
                    rightClassicLeft.setVisibility(INVISIBLE);
                    leftRudder.setVisibility(VISIBLE);
                }else {
                    rightClassicLeft.setVisibility(VISIBLE);
                }
            }else{
                rightClassicLeft.setVisibility(GONE);
                rightClassicRight.setVisibility(GONE);
                classicRight.setVisibility(VISIBLE);
                classicLeft.setVisibility(VISIBLE);
                if (isDrawline) {
                    classicRight.setVisibility(INVISIBLE);
                    rightRudder.setVisibility(VISIBLE);
                }else {
                    classicRight.setVisibility(VISIBLE);
                }
            }
        }else{
            topRudder.setVisibility(INVISIBLE);
            classicLeft.setVisibility(INVISIBLE);
            classicRight.setVisibility(GONE);
            rightClassicLeft.setVisibility(GONE);
            rightClassicRight.setVisibility(GONE);
        }
    }
    /**
     * 手动操作模式设置，设置外框及滚轮
     * 0x00: 普通模式
     * 0x01: 融合模式
     * 0x02: 摇杆模式
     * 0x03: 隐形模式
     */
    public void setHiddenMode(boolean enable) {
        // Rockers start invisible here and appear only under a finger on a hidden pad, except that
        // with drawing enabled one pad is hidden and its rocker shown permanently as the drawing
        // area.
        if(enable){
            rockerMode = 3;
            setRockerMode(false);
            setMotionMode(false);
            setClassicalMode(false);
            setGun(true);
            topRudder.setVisibility(INVISIBLE);
            rightRudder.setVisibility(INVISIBLE);
            leftRudder.setVisibility(INVISIBLE);
            hide_left.setVisibility(VISIBLE);
            hide_right.setVisibility(VISIBLE);
            if (isRight) {
                rightRudder.setRightHandBackground(true);
                leftRudder.setRightHandBackground(false);
                if (isDrawline) {
                    hide_left.setVisibility(INVISIBLE);
                    leftRudder.setVisibility(VISIBLE);
                }
            }else {
                rightRudder.setRightHandBackground(false);
                leftRudder.setRightHandBackground(true);
                if (isDrawline) {
                    hide_right.setVisibility(INVISIBLE);
                    rightRudder.setVisibility(VISIBLE);
                }
            }
        }else{
            topRudder.setVisibility(INVISIBLE);
            rightRudder.setVisibility(INVISIBLE);
            leftRudder.setVisibility(INVISIBLE);
            hide_left.setVisibility(GONE);
            hide_right.setVisibility(GONE);
        }
    }
    /**
     *设置绘图遥控可用，以及绘图区域
     */
    public void setDrawLineEnable(boolean enable) {
        // isDrawline is set before the mode is re-applied because every mode setter reads it; a
        // rockerMode outside 0 to 3 re-applies nothing.
        if (enable) {
            isDrawline = true;
            if (rockerMode == 0) {
                setClassicalMode(true);
            } else if (rockerMode == 1) {
                setMotionMode(true);
            } else if (rockerMode == 2) {
                setRockerMode(true);
            }else if (rockerMode == 3) {
                setHiddenMode(true);
            }
            // The drawing rocker is the one isRight maps to channel1 and channel2: its wheel is
            // hidden and its path view shown, while the other rocker is forced back to a normal
            // wheel.
            if (isRight) {
                leftRudder.setDrawLineEnable(enable);
                leftRudder.setWheelVisib(!enable);
                leftRudder.setPathViwVisib(enable);
                rightRudder.setDrawLineEnable(false);
                rightRudder.setWheelVisib(true);
                rightRudder.setPathViwVisib(false);
            }else {
                rightRudder.setDrawLineEnable(enable);
                rightRudder.setWheelVisib(!enable);
                rightRudder.setPathViwVisib(enable);
                leftRudder.setDrawLineEnable(false);
                leftRudder.setWheelVisib(true);
                leftRudder.setPathViwVisib(false);
            }
        }else{
            isDrawline = false;
            // Only the rocker that was drawing is restored; the other was already set to a normal
            // wheel when drawing was enabled.
            if (isRight) {
                leftRudder.setDrawLineEnable(enable);
                leftRudder.setWheelVisib(!enable);
                leftRudder.setPathViwVisib(enable);
            }else {
                rightRudder.setDrawLineEnable(enable);
                rightRudder.setWheelVisib(!enable);
                rightRudder.setPathViwVisib(enable);
            }
            if (rockerMode == 0) {
                setClassicalMode(true);
            } else if (rockerMode == 1) {
                setMotionMode(true);
            } else if (rockerMode == 2) {
                setRockerMode(true);
            }else if (rockerMode == 3) {
                setHiddenMode(true);
            }
        }
    }
    /**
     *设置PWM枪形态
     */
    public void setGun(boolean isyaoganGun) {
        // Sets the same hand-dependent backgrounds that setRockerMode and setHiddenMode apply.
        if (isRight) {
            rightRudder.setRightHandBackground(true);
            leftRudder.setRightHandBackground(false);
        }else {
            leftRudder.setRightHandBackground(true);
            rightRudder.setRightHandBackground(false);
        }
    }

    /**
     * Applies the hold flag only to the rocker that isRight maps to channel3 and channel4.
     */
    public void setHold(boolean isHold) {
        if (isRight) {
            rightRudder.setHold(isHold);
        }else{
            leftRudder.setHold(isHold);
        }
    }

    /**
     * Rockers get speed 2 whatever the argument; only the button extremes follow it. Assigning a
     * byte extreme to an int channel keeps its sign, so speed 0 gives left roll 85 and right roll
     * -91, speed 1 gives 64 and -64, speed 2 gives 0 and -1; other speeds keep the previous
     * extremes.
     */
    public void setSpeed(final int speed)
    {
        this.speed = speed;
        leftRudder.setSpeed(2);
        rightRudder.setSpeed(2);
        topRudder.setSpeed(2);
        /**
         * 键盘模式
         */
        if (this.speed == 0) {
            channelClassical_max = -0x5B;
            channelClassical_min = 0x55;
        }else if (this.speed == 1) {
            channelClassical_max = -0x40;
            channelClassical_min = 0x40;
        }else if (this.speed == 2) {
            channelClassical_max = -1;
            channelClassical_min = 0;
        }
    }

    /**
     * In motion mode an external point moves the rocker only while a press pad is held; in every
     * other mode it is always applied.
     */
    public void setRightRudderPoint(Point point) {
        if (isMotion) {
            if (motionPress) {
                rightRudder.setCtrlPoint(point);
            }
        }else {
            rightRudder.setCtrlPoint(point);
        }
    }

    /**
     * Same gating as setRightRudderPoint, applied to the left rocker.
     */
    public void setLeftRudderPoint(Point point) {
        if (isMotion) {
            if (motionPress) {
                leftRudder.setCtrlPoint(point);
            }
        }else {
            leftRudder.setCtrlPoint(point);
        }
    }

    /**
     * True when no press pad is held, the inverse of motionPress.
     */
    public boolean getMotionState() {
        return !motionPress;
    }
    /**
     * True if either side rocker's getState reports true.
     */
    public boolean getRockerState() {
        return (leftRudder.getState() || rightRudder.getState());
    }

    public boolean getLeftMotionReady() {
        return leftRudder.getMotionReady();
    }
    public boolean getRightMotionReady() {
        return rightRudder.getMotionReady();
    }

    public void setPosi() {
        leftRudder.setPosi();
        rightRudder.setPosi();
    }

    /**
     * Handles the motion press pads: down arms motion input, and up or cancel disarms it. Other
     * actions are ignored.
     */
    private void LongTouchSendCmd(MotionEvent event)
    {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                motionPress=true;
                break;

            // Besides disarming, release sends the reset and puts the rocker that isRight maps to
            // channel1 and channel2 back at centre 0x80, 0x80.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionPress=false;
                resetValue();
                if (isRight) {
                    leftRudder.setCtrlPoint(new Point(0x80,0x80));
                }else {
                    rightRudder.setCtrlPoint(new Point(0x80,0x80));
                }

                break;

            default:
                break;
        }
    }

    /**
     * Down sets one channel to an extreme and sends all four; move matters only for the hidden
     * pads; up or cancel centres the touched control and restores every button image. A held
     * button is sent once on down and not again while held.
     */
    private void LongTouchSendCmd(int id, MotionEvent ev, View v)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN: // 按下 ，发送控制指令
                // Climb and descend use fixed 0xff and 0x00; roll and pitch use the
                // speed-dependent extremes, with left roll and back taking the min and right roll
                // and forward the max.
                switch (id) {
                    case 0://上升
                        channel4 = 0xff;
                        break;
                    case 1://下降
                        channel4 = 0x00;
                        break;
                    case 2://左滚
                        channel1 = channelClassical_min;
                        break;
                    case 3://右滚
                        channel1 = channelClassical_max;
                        break;
                    case 4://前进
                        channel2 = channelClassical_max;
                        break;
                    case 5://后退
                        channel2 = channelClassical_min;
                        break;
                    case 8://隐形摇杆左
                        // The rocker is placed centred on the touch before the offsets are taken,
                        // since setLeftWheelPosition refreshes mWheelRadius; e.g. radius 100 and a
                        // touch at (300,200) lay it out at 200,100 to 400,300 and give offsets 200
                        // and 100.
                        mClickhide++;
                        leftRudder.setVisibility(VISIBLE);
                        setLeftWheelPosition(ev.getX(),ev.getY());
                        xLeftEvent = ev.getX() - mWheelRadius;
                        yLeftEvent = ev.getY() - mWheelRadius;
                        break;
                    case 9://隐形摇杆右
                        mClickhide++;
                        rightRudder.setVisibility(VISIBLE);
                        setRightWheelPosition(ev.getX(),ev.getY());
                        xRightEvent = ev.getX() - mWheelRadius;
                        yRightEvent = ev.getY() - mWheelRadius;
                        break;
                    default:
                        break;
                }

                // Sent for every id, so a hidden-pad touch or an unmapped view also reports the
                // current, unchanged channels.
                sendValue();
                break;
            case MotionEvent.ACTION_MOVE:
                switch (id) {
                    case 8://隐形摇杆左
                        // Move coordinates minus the offsets give the finger's position inside the
                        // rocker; continuing the example, a move to (350,200) passes (150,100), 50
                        // px right of its centre (100,100).
                        leftRudder.onTouchHide(ev.getX() - xLeftEvent, ev.getY() - yLeftEvent);
                        break;
                    case 9://隐形摇杆右
                        rightRudder.onTouchHide(ev.getX() - xRightEvent, ev.getY() - yRightEvent);
                        break;
                    default:
                        break;
                }
                break;
            case MotionEvent.ACTION_UP://抬起 ，恢复默认值
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the axis returns to centre 0x80. resetValue sends only an
                // empty bundle through onReset, not the centred channels.
                switch (id) {
                    case 0://上升
                    case 1://下降
                        channel4 = 0x80;
                        resetValue();
                        break;
                    case 2://左滚
                    case 3://右滚
                        channel1 = 0x80;
                        resetValue();
                        break;
                    case 4://前进
                    case 5://后退
                        channel2 = 0x80;
                        resetValue();
                        break;
                    case 8://隐形摇杆
                        mClickhide--;
                        leftRudder.setVisibility(INVISIBLE);
                        // The released pad returns to the front only when no other hidden pad is
                        // still held.
                        if (mClickhide == 0)
                            v.bringToFront();
                        leftRudder.setCtrlPoint(new Point(0x80,0x80));
                        leftRudder.resetRocker();
                        resetValue();
                        break;
                    case 9://隐形摇杆右
                        mClickhide--;
                        rightRudder.setVisibility(INVISIBLE);
                        if (mClickhide == 0)
                            v.bringToFront();
                        rightRudder.setCtrlPoint(new Point(0x80,0x80));
                        rightRudder.resetRocker();
                        resetValue();
                        break;
                    default:
                        break;
                }
                // Every release restores all twelve button images, whichever control was touched.
                leftUp.setBackgroundResource(R.mipmap.btn_on1);
                leftDown.setBackgroundResource(R.mipmap.btn_under_the1);
                leftRLeft.setBackgroundResource(R.mipmap.btn_left);
                leftRRight.setBackgroundResource(R.mipmap.btn_right);
                leftRUp.setBackgroundResource(R.mipmap.btn_on2);
                leftRDown.setBackgroundResource(R.mipmap.btn_under_the);

                rightUp.setBackgroundResource(R.mipmap.btn_on1);
                rightDown.setBackgroundResource(R.mipmap.btn_under_the1);
                rightLLeft.setBackgroundResource(R.mipmap.btn_left);
                rightLRight.setBackgroundResource(R.mipmap.btn_right);
                rightLUp.setBackgroundResource(R.mipmap.btn_on2);
                rightLDown.setBackgroundResource(R.mipmap.btn_under_the);
                break;

        }
    }

    /**
     * Lays the left rocker out as a square twice its half width on each side, centred on the touch
     * in this layout's coordinates, then redraws it and this view.
     */
    private void setLeftWheelPosition(float px, float py) {// 设置左轮盘及其背景的位置的函数
        mWheelRadius =leftRudder.getWidth()/2;
        int l, t, r, b;
        l = (int) px - mWheelRadius;
        t = (int) py - mWheelRadius;
        r = (int) px + mWheelRadius;
        b = (int) py + mWheelRadius;
        leftRudder.layout(l, t, r, b);
        leftRudder.postInvalidate();
        postInvalidate();
    }
    private void setRightWheelPosition(float px, float py) {// 设置右轮盘及其背景的位置的函数
        mWheelRadius =rightRudder.getWidth()/2;
        int l, t, r, b;
        // Adding manualViewWidth shifts the right pad's local x by half this view's width; with
        // width 1920 and radius 100, a touch at x 300 gives left 1160 and right 1360.
        l = (int) px - mWheelRadius + manualViewWidth ;
        t = (int) py - mWheelRadius;
        r = (int) px + mWheelRadius + manualViewWidth;
        b = (int) py + mWheelRadius;
        rightRudder.layout(l, t, r, b);
        rightRudder.postInvalidate();
        postInvalidate();
    }

}
