/*
 * Runs a settings screen with one radio group per option. Each group's starting state comes from
 * the MainApplication singleton. On every change, a group's listener plays a click sound, updates
 * the singleton and commits a boolean into the private "data" preferences file. The application's
 * single-channel flag decides whether the car panel or the drone panel is shown. Picking a
 * language applies the new locale through AppUtils, then re-sets several visible labels in place.
 * The shared editor is created in onCreate before any listener is attached, and every listener
 * relies on it.
 */
package com.lanvaria.bluetoothcar;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvaria.utils.AppUtils;
import com.lanvaria.utils.SoundPoolUtil;

import java.util.Locale;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = SettingActivity.class.getSimpleName();
    private ImageView mBackIV;
    private TextView mTitleTV;
    private RadioGroup mOperatorMode,mLanguageMode,mSoundMode,mFuncMode;
    private RadioButton  rightHand ,leftHand;
    private RadioButton setChinese,setEnglish;
    private RadioButton OpenSound,mCloseSound;
    private RadioButton mOpenFunc,CloseFunc;
    //drone
    private RadioGroup mDroneCtrl;
    private RadioButton ctrl0Func,ctrl1Func;
    private LinearLayout mCarFunc,mDroneFunc;
    /**
     * Shared by all five listeners. Each one puts a single key and then calls commit, which writes
     * synchronously, so the value is stored before the callback returns.
     */
    private SharedPreferences.Editor editor ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView installs the content, so these
        // two lines cannot swap.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        // The file name "data" and the keys "right", "english", "voice", "func" and "ctrl_mode"
        // must match wherever these settings are read back.
        SharedPreferences sp = getSharedPreferences("data",Service.MODE_PRIVATE);
        editor = sp.edit();
        initView();
        initRadioButton();
    }

    private void initView() {
        mBackIV = findViewById(R.id.set_back);
        mTitleTV = findViewById(R.id.tv_setting_title);

        mCarFunc = findViewById(R.id.car_func);
        mDroneFunc = findViewById(R.id.drone_func);

        mBackIV.setOnClickListener(this);
        // A true flag shows the car panel and a false flag shows the drone panel. GONE, rather
        // than INVISIBLE, makes the hidden panel take no layout space.
        if (MainApplication.getInstance().isSingleChannel) {
            mCarFunc.setVisibility(View.VISIBLE);
            mDroneFunc.setVisibility(View.GONE);
        } else {
            mCarFunc.setVisibility(View.GONE);
            mDroneFunc.setVisibility(View.VISIBLE);
        }
    }

    private void initRadioButton() {

        mOperatorMode = findViewById(R.id.operator);
        rightHand = findViewById(R.id.right);
        leftHand = findViewById(R.id.left);
        // Both buttons are checked here, before the listener is attached on the next statement, so
        // setting the starting state plays no sound and writes nothing.
        rightHand.setChecked(MainApplication.getInstance().isRightMode());
        leftHand.setChecked(!MainApplication.getInstance().isRightMode());
        mOperatorMode.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group,int checkedId){
                // Any id other than R.id.right falls into the else branch. A group with nothing
                // checked, where the id is -1, is therefore stored as left-hand.
                int radioButtonId = group.getCheckedRadioButtonId();
                SoundPoolUtil.getInstance(SettingActivity.this).play(3);
                if (radioButtonId == R.id.right){
                    editor.putBoolean("right",true);
                    MainApplication.getInstance().setRightMode(true);
                }else {
                    editor.putBoolean("right",false);
                    MainApplication.getInstance().setRightMode(false);
                }
                editor.commit();
            }
        });
        mLanguageMode = findViewById(R.id.language);
        setChinese = findViewById(R.id.chinese);
        setEnglish = findViewById(R.id.english);

        // "english" true checks the English button and false checks the Chinese one. The setting
        // holds only these two languages.
        setEnglish.setChecked(MainApplication.getInstance().isLanguageMode());
        setChinese.setChecked(!MainApplication.getInstance().isLanguageMode());

        mLanguageMode.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group,int checkedId){
                int radioButtonId = group.getCheckedRadioButtonId();
                SoundPoolUtil.getInstance(SettingActivity.this).play(3);
                if (radioButtonId == R.id.english){
                    editor.putBoolean("english",true);
                    MainApplication.getInstance().setLanguageMode(true);
                    // Labels already inflated keep their old text after the locale changes, which
                    // is why refreshView is called right after this branch.
                    AppUtils.changeAppLanguage(SettingActivity.this.getApplicationContext(), Locale.ENGLISH);
                }else {
                    editor.putBoolean("english",false);
                    MainApplication.getInstance().setLanguageMode(false);
                    AppUtils.changeAppLanguage(SettingActivity.this.getApplicationContext(), Locale.CHINESE);
                }
                // refreshView runs before commit, so the labels update even while the write is
                // still pending. It re-sets only the title and the hand, sound and func labels.
                refreshView();
                editor.commit();
            }
        });
        mSoundMode = findViewById(R.id.voice);
        OpenSound = findViewById(R.id.open_voice);
        mCloseSound = findViewById(R.id.close_voice);
        OpenSound.setChecked(MainApplication.getInstance().isSoundMode());
        mCloseSound.setChecked(!MainApplication.getInstance().isSoundMode());
        mSoundMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group,int checkedId){
                int radioButtonId = group.getCheckedRadioButtonId();
                SoundPoolUtil.getInstance(SettingActivity.this).play(3);
                if (radioButtonId == R.id.open_voice){
                    // This static flag is set before any later sound call. The click sound above
                    // has already played under the old setting.
                    SoundPoolUtil.enable = true;
                    editor.putBoolean("voice",true);
                    MainApplication.getInstance().setSoundMode(true);
                }else {
                    // Clearing the static flag here means sound calls made after this line see
                    // sound turned off. The click above has already played.
                    SoundPoolUtil.enable = false;
                    MainApplication.getInstance().setSoundMode(false);
                    editor.putBoolean("voice",false);
                }
                editor.commit();
            }
        });

        mFuncMode = findViewById(R.id.func);
        mOpenFunc = findViewById(R.id.open_func);
        CloseFunc = findViewById(R.id.close_func);
        mOpenFunc.setChecked(MainApplication.getInstance().isFuncMode());
        CloseFunc.setChecked(!MainApplication.getInstance().isFuncMode());

        mFuncMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group,int checkedId){
                int radioButtonId = group.getCheckedRadioButtonId();
                SoundPoolUtil.getInstance(SettingActivity.this).play(3);
                if (radioButtonId == R.id.open_func){
                    // The "func" key and the singleton's func mode are always set to the same
                    // value in both branches.
                    editor.putBoolean("func",true);
                    MainApplication.getInstance().setFuncMode(true);
                }else {
                    MainApplication.getInstance().setFuncMode(false);
                    editor.putBoolean("func",false);
                }
                editor.commit();
            }
        });
        mDroneCtrl = findViewById(R.id.drone_ctrl);
        ctrl0Func = findViewById(R.id.ctrl0_func);
        ctrl1Func = findViewById(R.id.ctrl1_func);
        // "ctrl_mode" true pairs with the ctrl0 button and false with ctrl1. Like the other
        // groups, the state is set before the listener below exists.
        ctrl0Func.setChecked(MainApplication.getInstance().isConnectMode());
        ctrl1Func.setChecked(!MainApplication.getInstance().isConnectMode());

        mDroneCtrl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group,int checkedId){
                int radioButtonId = group.getCheckedRadioButtonId();
                SoundPoolUtil.getInstance(SettingActivity.this).play(3);
                // Any id other than ctrl0_func, including -1 for an empty group, stores false and
                // selects the ctrl1 mode.
                if (radioButtonId == R.id.ctrl0_func){
                    editor.putBoolean("ctrl_mode",true);
                    MainApplication.getInstance().setConnectMode(true);
                }else {
                    MainApplication.getInstance().setConnectMode(false);
                    editor.putBoolean("ctrl_mode",false);
                }
                editor.commit();
            }
        });
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.set_back) {
            // Sound index 3 is the same click the radio listeners use, played just before the
            // activity finishes.
            SoundPoolUtil.getInstance(this).play(3);
            finish();
        }
    }
    /**
     * Re-reads each string resource under the locale now in effect and assigns it to views that
     * already exist, so the screen updates without being recreated.
     */
    public void refreshView(){
        mTitleTV.setText(R.string.setting);
        rightHand.setText(R.string.rightmode);
        leftHand.setText(R.string.leftmode);
        OpenSound.setText(R.string.open_voice);
        mCloseSound.setText(R.string.close_voice);
        mOpenFunc.setText(R.string.func_all_mode);
        CloseFunc.setText(R.string.funcmode);

    }
}
