/*
 * Feeds a RecyclerView with Bluetooth scan results. Each row is inflated from view_bluetooth_item
 * and wrapped in a BluetoothViewHold that gets the shared click listener. The row is then filled
 * with the device name, address, a localized bond state and the signal strength. The adapter keeps
 * the caller's list by reference, so setData and clearData change what it shows without copying,
 * and neither call notifies the RecyclerView, so the caller has to.
 */
package com.lanvaria.adatper;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.beans.SearchResult;
import com.lanvaria.bluetoothcar.MainApplication;
import com.lanvaria.bluetoothcar.R;

import java.util.List;

public class BluetoothRecyclerAdatper extends RecyclerView.Adapter<BluetoothViewHold> {
    private Context mContext;
    /**
     * Shared with the caller rather than copied; getItemCount and onBindViewHolder read it
     * directly, so it must not be null.
     */
    private List<SearchResult> mDatasList;
    private LayoutInflater inflater;
    /**
     * Handed to every holder made in onCreateViewHolder; it may be null, in which case the rows
     * ignore taps.
     */
    private AdapterView.OnItemClickListener mOnItemClickLitener;

    public BluetoothRecyclerAdatper(Context context, List<SearchResult> data, AdapterView.OnItemClickListener onItemClickLitener) {
        this.mContext = context;
        this.mDatasList = data;
        this.inflater = LayoutInflater.from(mContext);
        this.mOnItemClickLitener = onItemClickLitener;
    }

    public void setData(List<SearchResult> data) {
        this.mDatasList = data;

    }

    @Override
    public int getItemCount() {
        return this.mDatasList.size();
    }


    @Override
    public BluetoothViewHold onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_bluetooth_item, viewGroup, false);
        return new BluetoothViewHold(view, mOnItemClickLitener);
    }

    @Override
    public void onBindViewHolder(@NonNull BluetoothViewHold viewHold, int i) {
        String devName = this.mDatasList.get(i).getName();
        String devAddress = this.mDatasList.get(i).getAddress();
        // Starts as the not-bonded text, so any bond state other than the three checked constants
        // still shows that text.
        String bondState = MainApplication.getInstance().getString(R.string.msg_bond_none);

        if (mDatasList.get(i).device.getBondState() == BluetoothDevice.BOND_NONE) {
            bondState = MainApplication.getInstance().getString(R.string.msg_bond_none);
        } else if (mDatasList.get(i).device.getBondState() == BluetoothDevice.BOND_BONDING) {
            bondState = MainApplication.getInstance().getString(R.string.msg_bonding);
        } else if (mDatasList.get(i).device.getBondState() == BluetoothDevice.BOND_BONDED) {
            bondState = MainApplication.getInstance().getString(R.string.msg_bonded);
        }

        viewHold.tvDeviceName.setText(devName);
        viewHold.tvDeviceAddress.setText(devAddress);
        viewHold.tvDeviceState.setText(bondState);
        // Adding the number to an empty string turns it into text, so an rssi of -67 shows as
        // "-67"; passing the int straight to setText would make it be read as a string resource
        // id.
        viewHold.tvDeviceRssi.setText("" + this.mDatasList.get(i).rssi);
    }

    public void clearData() {
        // Empties the very list the caller passed in, because the reference is shared.
        this.mDatasList.clear();
    }
}
