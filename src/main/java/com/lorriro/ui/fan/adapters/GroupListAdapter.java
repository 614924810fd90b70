/*
 * Shows a swipeable list of device groups, each row giving the group name and how many devices
 * belong to it, and passes row taps and swipe-menu actions to an OnClickListener. The device list
 * used for counting comes from the hosting Context, which must implement DeviceController. That
 * list is fetched again when the adapter is built, when its rows are replaced and when a fan is
 * added. An edit, delete or add action first stores its row in mSelectedPosition, and changeName,
 * delete and notifyFanAdded later act on that stored row, so one of those actions must come before
 * them.
 */
package com.lorriro.ui.fan.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lorriro.R;
import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.entities.SingleDevice;
import com.lorriro.product.fan.interfaces.DeviceController;

import java.util.List;

public class GroupListAdapter extends RecyclerSwipeAdapter<GroupListAdapter.ViewHolder> {

    Context mContext;
    private OnClickListener onClickListener;
    private List<Device> groups;
    private List<Device> mDevices;
    /**
     * -1 means no row has been chosen yet; changeName or delete called in that state index the
     * list at -1 and throw.
     */
    private int mSelectedPosition = -1;

    public interface OnClickListener {

        void onDelete(String groupName, int deviceId);

        void onEdit(int deviceId, String groupName);

        void onItemClick(int deviceId, int position, String groupName);

        void onAdd(Device item);
    }


    public GroupListAdapter(Context context, List<Device> countries, OnClickListener onClickListener) {
        mContext = context;
        groups = countries;
        this.onClickListener = onClickListener;
        // Throws ClassCastException if the context does not implement DeviceController.
        mDevices = ((DeviceController) context).getDevices(20);
    }

    /**
     * deviceId is not read; the renamed row is the one stored by the last edit, delete or add
     * action.
     */
    public void changeName(int deviceId, String deviceName) {
        groups.get(mSelectedPosition).setName(deviceName);
        notifyItemChanged(mSelectedPosition);
    }

    public void delete() {
        groups.remove(mSelectedPosition);
        notifyItemRemoved(mSelectedPosition);
        // Listeners bound for the later rows still hold their old positions, so those rows are
        // rebound as well. With 5 groups and row 2 removed, rows from 2 onward are refreshed.
        notifyItemRangeChanged(mSelectedPosition, getItemCount());
    }

    public void notifyFanAdded() {
        mDevices = ((DeviceController) mContext).getDevices(20);
        notifyItemChanged(mSelectedPosition);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_single_fan, parent, false));
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {



        int  mapCount = 0;


        // Each device is cast to SingleDevice and counted when its group membership holds this
        // group's device id, so a device in two groups counts in both rows.
        for (Device d : mDevices) {
            if(((SingleDevice)d).getGroupMembership().contains(groups.get(position).getDeviceId()))
                mapCount++;
        }

        Log.e("count","count "+mapCount);

        holder.mCountFan.setText(String.valueOf(mapCount));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.lLayoutSwipe);
        holder.mGroupName.setText(groups.get(position).getName());
        holder.mGroupImage.setImageResource(R.drawable.ic_fan_group);

        int finalMapCount = mapCount;
        // The count is captured at bind time. Tapping the row opens the group only when at least
        // one device belongs to it; otherwise a toast asks for fans to be added.
        holder.swipeLayout.getSurfaceView().setOnClickListener(view -> {
            if (finalMapCount >0)
                onClickListener.onItemClick(getItemDeviceId(position), position, groups.get(position).getName());
            else
                Toast.makeText(mContext, "Please add fans to the group", Toast.LENGTH_LONG).show();
        });

        holder.mEdit.setOnClickListener(view -> {
            // Each swipe action records its row before calling the listener, so the follow-up
            // calls act on that row, then toggles the swipe layout to close the revealed menu.
            mSelectedPosition = position;
            onClickListener.onEdit(groups.get(position).getDeviceId(), groups.get(position).getName());

            holder.swipeLayout.toggle();
        });

        holder.mDelete.setOnClickListener(view -> {
            mSelectedPosition = position;
            onClickListener.onDelete(groups.get(position).getName(), groups.get(position).getDeviceId());

            holder.swipeLayout.toggle();
        });

        holder.mAdd.setOnClickListener(view -> {
            mSelectedPosition = position;
            onClickListener.onAdd(groups.get(position));

            holder.swipeLayout.toggle();
        });
        // Registers the row with the swipe adapter's item manager under its position.
        mItemManger.bindView(holder.itemView, position);

    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }


    public int getItemDeviceId(int position) {
        return groups.get(position).getDeviceId();
    }

    public void addDevice(List<Device> device) {
        // The list is cleared and refilled in place, so the list handed to the constructor changes
        // too.
        groups.clear();
        groups.addAll(device);
        mDevices = ((DeviceController) mContext).getDevices(20);
        notifyDataSetChanged();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPair, mDelete, mEdit, mGroupImage, mAttention, mAdd;
        private TextView mGroupName, mCountFan;
        private SwipeLayout swipeLayout;
        private LinearLayout lLayoutSwipe;

        public ViewHolder(View itemView) {
            super(itemView);
            mPair = itemView.findViewById(R.id.tvPair);
            mDelete = itemView.findViewById(R.id.ivDelete);
            mEdit = itemView.findViewById(R.id.ivEdit);
            mAdd = itemView.findViewById(R.id.ivAdd);
            // Group rows always show the add button and always hide the pair and attention icons.
            mAdd.setVisibility(View.VISIBLE);
            lLayoutSwipe = itemView.findViewById(R.id.llSwipe);
            swipeLayout = itemView.findViewById(R.id.swipe);
            mGroupImage = itemView.findViewById(R.id.ivGroup);
            mGroupName = itemView.findViewById(R.id.tvGroupNo);
            mCountFan = itemView.findViewById(R.id.tvFanCount);
            mAttention = itemView.findViewById(R.id.ivAttention);

            mPair.setVisibility(View.GONE);
            mAttention.setVisibility(View.GONE);

        }
    }
}
