/*
 * Main menu screen. On creation it requests location and storage permissions where runtime
 * permissions apply. Each time it becomes visible it checks whether GPS is on and, if not, shows a
 * dialog that can open the location settings. Every menu button plays a sound and opens another
 * screen, and the start button picks a control screen from the connect mode and single-channel
 * flag kept in MainApplication. A permission result either finishes the screen, when a denial has
 * no rationale left to show, or loops back into checkPermissions once everything is granted.
 */
package com.lanvaria.bluetoothcar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvaria.dialog.GpsDialog;
import com.lanvaria.utils.SoundPoolUtil;
import com.lanvaria.utils.ToastUtils;

/**
 * 主界面
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = MainActivity.class.getSimpleName();
    private ImageView mStartIV;
    private ImageView mStartDronesIV;
    private ImageView mHelpIV;
    private ImageView mSettingIV;
    private TextView mUpdateTv;
    private GpsDialog gpsUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // API 23 and above use runtime permissions; checkPermissions repeats the same version
        // test.
        if (Build.VERSION.SDK_INT > 22)
            checkPermissions();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocationManager locationManager = (LocationManager) MainActivity.this.getSystemService(Context.LOCATION_SERVICE);

        // onStart runs every time the screen becomes visible again, so coming back from the
        // settings screen without turning GPS on shows the dialog again.
        boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!ok) {
            showGPSDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Full list of permissions used by requestAllPower; onRequestPermissionsResult uses its own
     * parameter of the same name, not this field.
     */
    protected String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result means the request was interrupted, so nothing is decided.
        if (grantResults.length == 0) {
            return;
        }

        // Re-checked only when no named permission was denied
        boolean allGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                String permission = null;
                if (i < permissions.length) {
                    permission = permissions[i];
                }
                // A denial with no matching name is skipped rather than counted, so allGranted can
                // stay true.
                if (permission == null) {
                    continue;
                }
                // When the system would show no rationale for the denied permission, the screen is
                // finished; in either case the loop stops at the first denial.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    this.finish();
                }
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            // checkPermissions requests only what is still missing, so once every permission is
            // granted it asks for nothing and the cycle ends.
            checkPermissions();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initView() {
        mStartIV = this.findViewById(R.id.mian_carstart);
        mStartDronesIV = this.findViewById(R.id.mian_carstart_);
        mHelpIV = this.findViewById(R.id.main_helpcar);
        mSettingIV = this.findViewById(R.id.mian_carsetting);
        mUpdateTv = this.findViewById(R.id.tv_update);

        this.mStartIV.setOnClickListener(this);
        this.mStartDronesIV.setOnClickListener(this);
        this.mHelpIV.setOnClickListener(this);
        this.mSettingIV.setOnClickListener(this);
        this.mUpdateTv.setOnClickListener(this);
    }

    public void requestAllPower() {
        // Every missing permission that has no pending rationale triggers a request for the whole
        // array, using request code 1.
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        }
    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //权限还没有授予，需要在这里写申请权限的代码
            if (checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else if (checkPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }

            // Storage permissions are checked the same way, separately from the location request
            // above.
            if (checkPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else if (checkPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    //提取出来的权限检查方法，未授予时返回 true
    private boolean checkPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mian_carstart:
                SoundPoolUtil.getInstance(this).play(3);

                // Connect mode, or the single-channel flag (true by default in MainApplication),
                // leads to ControlActivity; otherwise a toast recommends a phone running Android
                // 8.0 or later and ControlDronesActivity opens.
                if (MainApplication.getInstance().isConnectMode() || MainApplication.getInstance().isSingleChannel) {
                    startActivity(new Intent(this, ControlActivity.class));
                } else {
                    ToastUtils.show("建议使用Android 8.0 以上手机");
                    startActivity(new Intent(this, ControlDronesActivity.class));
                }
                break;

            // This button opens ControlDronesActivity whatever the mode flags say.
            case R.id.mian_carstart_:
                SoundPoolUtil.getInstance(this).play(3);
                startActivity(new Intent(this, ControlDronesActivity.class));

                break;
            case R.id.main_helpcar:
                SoundPoolUtil.getInstance(this).play(3);
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.mian_carsetting:
                SoundPoolUtil.getInstance(this).play(3);
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.tv_update:
                SoundPoolUtil.getInstance(this).play(3);
                startActivity(new Intent(this, UpdateActivity.class));
                break;
        }
    }

    private void showGPSDialog() {

        // A new dialog is built each time; only a positive answer opens the system location
        // settings, started for result with request code 0, which onActivityResult just hands to
        // the superclass.
        gpsUpdate = new GpsDialog(this, new GpsDialog.DialogListener() {
            @Override
            public void on_dialog_listener(boolean is_ok) {
                if (is_ok) {
                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(gpsOptionsIntent, 0);
                }
            }

        });
        gpsUpdate.show();
    }
}
