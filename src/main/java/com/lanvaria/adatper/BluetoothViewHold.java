/*
 * Holds the four text views of one Bluetooth list row and forwards a tap on the row to an
 * AdapterView.OnItemClickListener, passing the row view and its adapter position. The adapter
 * writes to the text fields directly through package access, after initView has looked them up.
 */
package com.lanvaria.adatper;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.bluetoothcar.R;

public class BluetoothViewHold extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {
    /**
     * Null when the one-argument constructor is used; every callback checks for null before
     * forwarding.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;

    TextView tvDeviceName;
    TextView tvDeviceAddress;
    TextView tvDeviceRssi;
    TextView tvDeviceState;

    public BluetoothViewHold(@NonNull View itemView) {
        super(itemView);
        initView(itemView);
    }

    public BluetoothViewHold(View itemView, AdapterView.OnItemClickListener onItemClickLitener) {
        super(itemView);
        this.mOnItemClickListener = onItemClickLitener;
        initView(itemView);
    }

    private void initView(View view) {
        tvDeviceName = view.findViewById(R.id.tv_bluetooth_name);
        tvDeviceAddress = view.findViewById(R.id.tv_bluetooth_address);
        tvDeviceRssi = view.findViewById(R.id.tv_bluetooth_rssi);
        tvDeviceState = view.findViewById(R.id.tv_bluetooth_state);

        // Only the click handler is registered on the row view here.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A RecyclerView has no AdapterView, so null is passed as the parent; getAdapterPosition
        // returns RecyclerView.NO_POSITION (-1) while the row is being removed or a layout is
        // pending.
        if (this.mOnItemClickListener != null)
            this.mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
    }

    @Override
    public boolean onLongClick(View view) {
        if (this.mOnItemClickListener != null)
            this.mOnItemClickListener.onItemClick(null, view, getAdapterPosition(), getItemId());
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.mOnItemClickListener != null)
            this.mOnItemClickListener.onItemClick(null, view, getAdapterPosition(), getItemId());
        // Returning false lets the touch event go on to other handlers.
        return false;
    }
}
