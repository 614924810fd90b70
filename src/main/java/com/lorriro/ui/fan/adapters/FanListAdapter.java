/*
 * Backs a swipeable list of fans, both found by scanning and already known, where each row offers
 * pair or open, edit, delete and an attention action. Scan results arrive through newUuid and
 * newAppearance, which update matching FanModel entries or add new ones, and appearances are
 * cached by uuid hash. Row taps record the tapped position in mPosition or mSelectedPosition,
 * which setAssociationProgress and delete later use, and forward the event to the OnClickListener.
 * setHashSelected keeps one uuid hash selected for attention, telling the listener to turn the
 * previous one off and the new one on.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lorriro.R;
import com.lorriro.constant.Constants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class FanListAdapter extends RecyclerSwipeAdapter<FanListAdapter.ViewHolder> {

    /**
     * Appearances by uuid hash, kept even when no fan matches yet, so that a uuid reported later
     * can pick its appearance up.
     */
    private HashMap<Integer, Appearance> mAppearances = new HashMap<>();
    private List<FanModel> fans;
    private Context mContext;
    /**
     * Row whose delete icon was tapped last; delete() removes that row.
     */
    private int mSelectedPosition;
    private OnClickListener mListener;
    /**
     * Row last tapped for pair or open; setAssociationProgress writes to it, so a tap must come
     * first because it starts at -1.
     */
    private int mPosition = -1;
    private boolean isChecked = true;


    public FanListAdapter(final Context context, final List<FanModel> fans, OnClickListener listener) {
        this.mContext = context;
        this.fans = fans;
        mListener = listener;
    }

    @Override
    public FanListAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new FanListAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_single_fan, parent, false));
    }

    @Override
    public void onBindViewHolder(final FanListAdapter.ViewHolder holder, final int position) {
        // Associated fans can be swiped to reveal edit and delete and show the paired icon; the
        // others have swipe turned off and show the pair icon and the attention icon.
        if (fans.get(position).isAssociated()) {
            holder.swipeLayout.setSwipeEnabled(true);
            holder.mAttention.setVisibility(View.GONE);
            holder.mPair.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_paired));
            holder.mFanImage.setImageResource(R.drawable.ic_fan_available);
        } else {
            holder.swipeLayout.setSwipeEnabled(false);
            holder.mPair.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_pair));
            holder.mAttention.setVisibility(View.VISIBLE);
            holder.mFanImage.setImageResource(R.drawable.ic_list_fan_icon);
        }

        holder.fanCount.setVisibility(View.GONE);
        holder.mFanName.setText(fans.get(position).getName());

        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.lLayoutSwipe);

        // An unassociated fan that has scan info starts association with its uuid hash and row
        // position; any other fan is opened by id and name.
        holder.mPair.setOnClickListener(view -> {
            mPosition = position;
            if (fans.get(position).getScanInfo() != null
                    && !fans.get(position).isAssociated()) {
                mListener.startAssociation(fans.get(position).getDeviceId(),
                        fans.get(position).getScanInfo().uuidHash, position);
            } else {
                mListener.onItemClick(fans.get(position).getDeviceId(),
                        fans.get(position).getName());
            }
        });

        // Tapping the row body opens only fans that have no scan info or are already associated;
        // an unassociated scanned fan must use the pair icon.
        holder.swipeLayout.getSurfaceView().setOnClickListener(v -> {
            mPosition = position;
            if (fans.get(position).getScanInfo() == null || fans.get(position).isAssociated()) {
                mListener.onItemClick(fans.get(position).getDeviceId(),
                        fans.get(position).getName());
            }
        });

        // Hands the id and name to the listener, then toggles the swipe layout, which closes the
        // revealed menu.
        holder.mEdit.setOnClickListener(v -> {
            mListener.onEdit(fans.get(position).getDeviceId(), fans.get(position).getName());
            holder.swipeLayout.toggle();
        });

        holder.mDelete.setOnClickListener(view -> {
            // Recorded so that the later delete() call removes this row.
            mSelectedPosition = position;
            mListener.onDelete(fans.get(position).getName(), fans.get(position).getDeviceId());
            holder.swipeLayout.toggle();
        });

        holder.mAttention.setOnClickListener(view -> {
            // Selects this fan's hash for attention, which turns off the previously selected one.
            setHashSelected(fans.get(position).getScanInfo().uuidHash);
        });

        // Registers the row with the swipe adapter's item manager, which tracks open swipe layouts
        // by position.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return fans.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe;
    }

    /**
     * Empties the list held so far, then adopts the given list as the backing list and redraws
     * every row.
     */
    public void addDevice(List<FanModel> device) {
        fans.clear();
        fans = device;
        notifyDataSetChanged();
    }


    /**
     * Removes the row recorded by the last delete tap and tells the view that the rows after it
     * have shifted; it is meant to follow one delete tap.
     */
    public void delete() {
        fans.remove(mSelectedPosition);
        notifyItemRemoved(mSelectedPosition);
        notifyItemRangeChanged(mSelectedPosition, getItemCount());
    }

    public void remove() {
        // a crude method for removing undiscovered devices.
        Log.e("remove", "remove device");

        // Drops fans whose scan info is no longer valid, while fans without scan info stay.
        // Removing through the iterator avoids a ConcurrentModificationException during the loop.
        Iterator<FanModel> fansIterator = fans.iterator();
        while (fansIterator.hasNext()) {
            FanModel model = fansIterator.next();
            if ((model.getScanInfo() != null) && (!model.getScanInfo().isInfoValid())) {
                fansIterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stores progress on the fan tapped last and redraws only that row.
     */
    public void setAssociationProgress(int progress) {
        fans.get(mPosition).setProgress(progress);
        notifyItemChanged(mPosition);
    }

    public void newAppearance(int uuidHash, byte[] bytes, String mfg) {
        Log.e("newAppearance", "newAppearance device " + uuidHash);

        // Only the first fan with this uuid hash is updated.
        for (FanModel m : fans) {
            if (m.getScanInfo() != null && m.getScanInfo().uuidHash == uuidHash) {
                m.getScanInfo().setAppearance(new Appearance(bytes, mfg));
                m.getScanInfo().updated();
                notifyDataSetChanged();
                break;
            }
        }
        // Cached whether or not a fan matched.
        mAppearances.put(uuidHash, new Appearance(bytes, mfg));
    }

    public void newUuid(UUID uuid, int uuidHash, int rssi, int ttl) {
        boolean found = false;

        for (FanModel m : fans) {
            // UUIDs are compared ignoring case; new entries store the upper-case form.
            if (m.getScanInfo() != null
                    && (m.getScanInfo().uuid.equalsIgnoreCase(uuid.toString()))) {
                // found!
                m.getScanInfo().rssi = rssi;
                m.getScanInfo().ttl = ttl;
                // A cached appearance reaches the fan whether it arrived before or after this uuid
                // was seen.
                if (mAppearances.containsKey(uuidHash)) {
                    m.getScanInfo().setAppearance(mAppearances.get(uuidHash));
                }
                m.getScanInfo().updated();
                notifyDataSetChanged();
                found = true;
                break;
            }
        }

        // A uuid not seen before becomes a new fan carrying the scan data and any cached
        // appearance.
        if (!found) {

            ScanInfo scanInfo = new ScanInfo(uuid.toString().toUpperCase(), rssi, uuidHash, ttl);
            if (mAppearances.containsKey(uuidHash)) {
                scanInfo.setAppearance(mAppearances.get(uuidHash));
            }
            // The id is the highest id in the list plus one, so with ids 1, 2 and 4 the new fan
            // gets id 5. The name is fixed.
            int maxId = 0;
            // Because maxId starts from 0, an empty list gives the first fan id 1.
            for (FanModel f : fans) {
                maxId = Math.max(maxId, f.getDeviceId());
            }
            FanModel model = new FanModel(maxId + 1, "IMAGINA", scanInfo);
            fans.add(model);
            notifyDataSetChanged();
        }
        Log.e("newUuid", "newUuid device " + uuidHash + " " + found);
    }

    private int mHashSelected = -1;


    /**
     * A hash of 0 changes the selection without sending any event. Otherwise the old selection
     * gets enable=false and then the new one gets enable=true, so switching from hash 5 to 7 sends
     * (5, false) and then (7, true).
     */
    public void setHashSelected(int hash) {
        if (hash != 0)
            sendPreassociationEvent(mHashSelected, false);
        mHashSelected = hash;
        if (hash != 0)
            sendPreassociationEvent(hash, true);
    }

    private void sendPreassociationEvent(int hash, boolean enable) {
        // Tests the field, not the hash argument: for the enable call the field already holds the
        // new hash, and no event goes out while the selection equals Constants.INVALID_VALUE.
        if (mHashSelected == Constants.INVALID_VALUE) return;
        mListener.attentionRequest(hash, enable);
    }

    /**
     * Events a row raises; the last argument of startAssociation receives the row position.
     */
    public interface OnClickListener {
        public void onItemClick(int deviceId, String name);

        public void onDelete(String name, int deviceId);

        public void onEdit(int deviceId, String deviceName);

        public void startAssociation(int deviceId, int hash, int appearence);

        public void attentionRequest(int uuidHash, boolean enable);
    }

    /**
     * RecyclerView's ViewHolder.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        private SwipeLayout swipeLayout;
        /**
         * Text view reference.
         */
        private TextView mFanName;

        /**
         * Text view reference.
         */
        private TextView fanCount;

        /**
         * Image view reference
         */
        private ImageView mFanImage;

        /**
         * Image view reference.
         */
        private ImageView mDelete;

        /**
         * Image view reference.
         */
        private ImageView mEdit;

        /**
         * Image view reference.
         */
        private ImageView mPair;

        /**
         * Image view reference.
         */
        private ImageView mAttention;

        /**
         * Linear layout reference.
         */
        private LinearLayout lLayoutSwipe;

        public ViewHolder(final View view) {
            super(view);
            mPair = view.findViewById(R.id.tvPair);
            fanCount = view.findViewById(R.id.tvFanCount);
            mFanImage = view.findViewById(R.id.ivGroup);
            mFanName = view.findViewById(R.id.tvGroupNo);

            mDelete = view.findViewById(R.id.ivDelete);
            mEdit = view.findViewById(R.id.ivEdit);
            lLayoutSwipe = view.findViewById(R.id.llSwipe);
            swipeLayout = view.findViewById(R.id.swipe);
            mAttention = view.findViewById(R.id.ivAttention);
        }
    }
}
