/*
 * Lists appliances in a RecyclerView, one row each with a checkbox and the device name, for adding
 * fans to a group or removing them. Each checkbox tap sends the device and the box's new state to
 * the AddOrRemoveListener together with a CallBackListener, and a failed result flips the box
 * back.
 */
package com.lorriro.ui.fan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.product.fan.Appliances;

import java.util.List;

public class FanGroupingAdapter extends RecyclerView.Adapter<FanGroupingAdapter.ViewHolder> {

    /**
     * Listener reference.
     */
    AddOrRemoveListener mListener;

    /**
     * Devices list
     */
    private List<Appliances> devices;

    Context mContext;

    /**
     * Holds the caller's list itself, not a copy, so changes to it appear after a notify call.
     */
    public FanGroupingAdapter(final Context context, final List<Appliances> fanDevices,
                              AddOrRemoveListener listener) {
        this.mContext = context;
        this.devices = fanDevices;
        this.mListener = listener;
    }

    @Override
    public FanGroupingAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                            final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_add_fan, parent, false);
        return new FanGroupingAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FanGroupingAdapter.ViewHolder mViewHolder,
                                 final int i) {

        // The checkbox starts from the appliance's isAdded flag.
        mViewHolder.checkBoxList.setChecked(devices.get(i).isAdded);
        mViewHolder.tvFan.setText(devices.get(i).getDevice().getName());
        // By the time this click runs, the CheckBox has already toggled, so isChecked() is the
        // requested new state; the index i is the one captured at bind time. When the callback
        // reports failure the box is flipped back, and with no listener the toggle simply stays.
        mViewHolder.checkBoxList.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onDeviceUpdate(devices.get(i).getDevice(),
                        mViewHolder.checkBoxList.isChecked(), isSuccess -> {
                    if (!isSuccess)
                        mViewHolder.checkBoxList.setChecked(!mViewHolder.checkBoxList.isChecked());
                });

            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Text view reference.
         */
        private TextView tvFan;

        /**
         * Check box reference.
         */
        private CheckBox checkBoxList;

        /**
         * ViewHolder class constructor.
         *
         * @param view view reference.
         */
        public ViewHolder(final View view) {
            super(view);
            checkBoxList = view.findViewById(R.id.checkbox);
            tvFan = view.findViewById(R.id.tvFanName);
        }
    }
}
