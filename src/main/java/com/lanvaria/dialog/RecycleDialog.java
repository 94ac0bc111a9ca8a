/*
 * Dialog that lists Bluetooth search results in a vertical RecyclerView and passes the picked
 * SearchResult to an OnSelectedListener. Every constructor sets the content view through initView.
 * onCreate, which Dialog runs when the dialog is first shown, looks up the views, builds the
 * adapter and prepares a rotation animation for the about icon. show(list) and setData swap the
 * list in both the dialog and the adapter and refresh the adapter, while showRefreshAnimation and
 * hideRefreshAnimation spin or stop the icon. Every dismiss reports onError to the listener, and
 * tapping the icon reports onSelected(null).
 */
package com.lanvaria.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.adatper.BluetoothRecyclerAdatper;
import com.lanvaria.beans.SearchResult;
import com.lanvaria.bluetoothcar.R;
import com.lanvaria.interfaces.OnSelectedListener;

import java.util.List;

public class RecycleDialog extends Dialog {
    private Context mContext;
    private ImageView about;
    private TextView titleDevices;
    private TextView tvScan;
    private RecyclerView mRecyclerView;
    private OnSelectedListener mOnSelectedListener;
    /**
     * Same list the item-click handler indexes into. show(list) and setData replace it together
     * with the adapter's list, so a click position maps to the row the adapter shows.
     */
    private List<SearchResult> mDatasList;
    private BluetoothRecyclerAdatper mRecyclerAdapter;
    private RotateAnimation animation;
    //在这里使用一个解析的工具
    private LayoutInflater inflater;

    public RecycleDialog(@NonNull Context context, OnSelectedListener onSelectedListener,
                         List<SearchResult> list) {
        super(context);
        mContext = context;
        mOnSelectedListener = onSelectedListener;
        mDatasList = list;
        initView();

    }

    public RecycleDialog(@NonNull Context context, int themeResId, OnSelectedListener onSelectedListener,
                         List<SearchResult> list) {
        super(context, themeResId);
        mContext = context;
        mOnSelectedListener = onSelectedListener;
        mDatasList = list;
        initView();

    }

    protected RecycleDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener,
                            OnSelectedListener onSelectedListener, List<SearchResult> list) {
        super(context, cancelable, cancelListener);
        mContext = context;
        mOnSelectedListener = onSelectedListener;
        mDatasList = list;
        initView();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleDevices = findViewById(R.id.tv_title);
        about = findViewById(R.id.iv_about);
        mRecyclerView = findViewById(R.id.bluetooth_devices_list);
        tvScan = findViewById(R.id.tv_scan);

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // null is passed as the selection, so a listener must handle a null argument
                // coming from this icon.
                mOnSelectedListener.onSelected(null);
            }

        });
        tvScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerAdapter = new BluetoothRecyclerAdatper(mContext, mDatasList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The size check drops a click whose position lies past the current list; for
                // example, position 5 with a 3-item list fails 3 > 5 and is ignored.
                if (mOnSelectedListener != null && mDatasList.size() > position) {
                    mOnSelectedListener.onSelected(mDatasList.get(position));
                }
            }
        });
        mRecyclerView.setAdapter(mRecyclerAdapter);
        // One full turn around the view's own centre (0.5 of its width and height) every 1000 ms,
        // restarting from 0 degrees until it is cleared.
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
    }

    @Override
    public void show() {
        super.show();
    }


    /**
     * Uses mRecyclerAdapter, which is created in onCreate, so this relies on onCreate having
     * already run. The list is set before super.show(), so the dialog appears with the new rows.
     */
    public void show(List<SearchResult> mDatasList) {
        this.mDatasList = mDatasList;
        mRecyclerAdapter.setData(mDatasList);
        mRecyclerAdapter.notifyDataSetChanged();
        super.show();
    }

    @Override
    public void dismiss() {
        // onError runs before the window is removed, on every dismiss whatever the reason.
        mOnSelectedListener.onError();
        super.dismiss();
    }

    /**
     * Called from every constructor, so the content view exists before onCreate's findViewById
     * calls.
     */
    private void initView() {
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_bluetooth_device, null, false);
        setContentView(view);
    }

    public void setData(List<SearchResult> mDatasList) {
        this.mDatasList = mDatasList;
        mRecyclerAdapter.setData(mDatasList);
        mRecyclerAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    public void showRefreshAnimation() {
        // Clearing first restarts the spin from 0 degrees. While about is still null (before
        // onCreate), both methods do nothing.
        hideRefreshAnimation();
        if (about != null) {
            about.startAnimation(animation);
        }
    }

    @SuppressLint("NewApi")
    public void hideRefreshAnimation() {
        if (about != null) {
            about.clearAnimation();
        }
    }
}
