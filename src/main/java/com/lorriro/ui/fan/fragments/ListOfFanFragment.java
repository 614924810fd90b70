/*
 * Shows the devices handed in at creation as a RecyclerView list. A device appears only if its
 * hash passes canShowFanInList, which compares it with the hash saved on the current Fan record.
 * After onCreateView has built the list, scan events reach the list through the public methods
 * newAppearance, newUuid, setProgress and refresh. A Handler timer changes the empty label from a
 * processing message to a no-fans message five seconds after the first such event, and
 * mCallBackCountMesh records whether that timer is pending or has fired. Selecting, associating or
 * deleting a device rewrites the current Fan's hash and saves it through mFanActions.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.entity.Fan;
import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.entities.SingleDevice;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.adapters.FanListAdapter;
import com.lorriro.ui.fan.adapters.FanModel;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ListOfFanFragment extends BaseFragment implements FanListAdapter.OnClickListener, View.OnClickListener {
    private RecyclerView mRecyclerFan;
    private DeviceController mController;
    private FanListAdapter mAdapter;
    private LinearLayout mRefreshBtn;
    private TextView emptyTxt;
    private Communicator communicator;
    private List<Device> devices;
    private View swipeIndicate;
    private int position;
    private Fan mCurrentFan;
    /**
     * Zero means no timeout is posted yet; each delayFanNotFoundIssue call adds one, and
     * Integer.MAX_VALUE marks that the five-second timeout has fired, after which the count stops
     * changing.
     */
    private int mCallBackCountMesh = 0;

    private Handler mNoFanFoundHandler;

    public ListOfFanFragment() {
        // Required empty public constructor
    }


    /**
     * The list is kept only in the field and the arguments Bundle stays empty, so a fragment the
     * system recreates through the empty constructor has devices null, which initData treats as an
     * empty list.
     */
    public static ListOfFanFragment newInstance(List<Device> groups) {
        ListOfFanFragment fragment = new ListOfFanFragment();
        Bundle args = new Bundle();
        fragment.devices = groups;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_list_of_fan, container, false);
        // initData reads mFanActions and mNoFanFoundHandler, so the helper setup and the Handler
        // creation must come first; with a null Handler, delayFanNotFoundIssue would post no
        // five-second timeout.
        initSharedPreference();
        initHelpers();
        initFanActions();
        mNoFanFoundHandler = new Handler();
        initData(v);
        return v;
    }

    /**
     * Returns early until the view is inflated; otherwise the label is hidden only when the
     * adapter exists and has at least one row.
     */
    private void setEmptyTxt() {
        if (emptyTxt == null)
            return;

        if (mAdapter != null && mAdapter.getItemCount() > 0)
            emptyTxt.setVisibility(View.GONE);
        else
            emptyTxt.setVisibility(View.VISIBLE);


    }

    private void initData(View view) {

        // The saved Fan for the activity's serial number may be null, in which case
        // canShowFanInList lets every device through.
        mCurrentFan = mFanActions.getFan(communicator.getSerialNumber());
        mRecyclerFan = view.findViewById(R.id.rvListFan);
        emptyTxt = view.findViewById(R.id.emptyTxt);
        swipeIndicate = view.findViewById(R.id.rlSwipeIndicate);
        LinearLayoutManager layoutManager = new
                LinearLayoutManager(getContext());

        mRecyclerFan.setLayoutManager(layoutManager);


        List<FanModel> fanModelList = new ArrayList<>();

        for (Device device : devices != null ? devices : new ArrayList<Device>()) {
            SingleDevice sDevice = ((FanActivity) getActivity()).mDeviceStore.getSingleDevice(device.getDeviceId());
            // A device with no store entry is tested with the current fan's own hash, which
            // matches under the last rule of canShowFanInList, so such devices are always listed.
            if(canShowFanInList("Init==",sDevice != null ? sDevice.getUuidHash() : (mCurrentFan == null ? 0 : mCurrentFan.getHash()))) {
                FanModel model = new FanModel(device.getDeviceId(), device.getName(), null);
                model.setAssociated(true);
                fanModelList.add(model);
            }
        }

        mAdapter = new FanListAdapter(getContext(), fanModelList, this);
        mRecyclerFan.setAdapter(mAdapter);

        view.findViewById(R.id.bottomLayout).setOnClickListener(this);


        // Starts the no-fans timeout and shows the processing label while the list is empty.
        delayFanNotFoundIssue();
    }

    /**
     * A hash passes when there is no current fan, when the current fan's hash is 0 and no saved
     * fan owns this hash, or when it equals the current fan's hash; e.g. current 0 and an unowned
     * 55 is shown, current 42 hides 55 and shows 42. TAG only labels the log output.
     */
    private boolean canShowFanInList(String TAG,int uuidHash) {

        Log.e("TAG===", ""+TAG);
        Log.e("mCurrentFan Hash===", ""+(mCurrentFan == null ? null : mCurrentFan.getHash()));
        Log.e("new uuidHash===", ""+uuidHash);
        return mCurrentFan == null ||
                (mCurrentFan.getHash() == 0 && mFanActions.getFanByHash(uuidHash) == null )||
                mCurrentFan.getHash() == uuidHash;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // communicator is set only for Activity contexts, but the DeviceController cast is
        // required and fails with a message naming the context.
        if (context instanceof Activity) communicator = (Communicator) context;
        try {
            mController = (DeviceController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DeviceController callback interface.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called from both destroy callbacks so that a pending five-second timeout cannot run
        // against a discarded view, and so that a rebuilt view starts counting from zero again.
        resetMeshHandlerStatus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resetMeshHandlerStatus();
    }

    private void resetMeshHandlerStatus(){
        mCallBackCountMesh = 0;
        if (mNoFanFoundHandler != null)
            mNoFanFoundHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onItemClick(int position, String name) {
        Log.e("maintainPreviousState", "maintainPreviousState" + position);
        // The value passed as position is used as a device id here. mCurrentFan must be non-null;
        // the chosen device's hash, or 0 when the store lacks it, is saved before the controller
        // screen opens.
        SingleDevice sDevice = ((FanActivity) getActivity()).mDeviceStore.getSingleDevice(position);
        mCurrentFan.setHash(sDevice == null ? 0 : sDevice.getUuidHash());
        mFanActions.updateFan(mCurrentFan);
        mController.setSelectedDeviceId(position);
        communicator.replaceFragment(LorriRoControllerFragment.newInstance(name));

    }

    @Override
    public void attentionRequest(int deviceId, boolean on) {
        mController.activateAttentionMode(deviceId, on);
    }

    @Override
    public void startAssociation(int deviceId, final int hash, final int pos) {
        // Saving the hash before association narrows canShowFanInList to this one device from now
        // on; the parent fragment must be an AssociationFragment for the progress call.
        this.position = pos;
        mCurrentFan.setHash(hash);
        mFanActions.updateFan(mCurrentFan);
        ((AssociationFragment) getParentFragment()).showProgress();
        mController.associateDevice(hash);
    }

    @Override
    public void onEdit(int id, String name) {
        EditDeviceNameDialog renameDialog = new EditDeviceNameDialog(getActivity(), id, name,
                (dId, dName) -> {
                    mController.setDeviceName(dId, dName);
                    // The list is rebuilt from the controller after the rename rather than edited
                    // in place.
                    refresh();
                });
        renameDialog.setCancelable(false);
        renameDialog.show();
    }

    @Override
    public void onDelete(String name, final int id) {
        if (isAdded()) {
            // On confirmation the device is removed; on success the current fan's hash is reset to
            // 0, so any fan no saved record owns passes the filter again. The failure alert
            // appears only while the fragment is still attached.
            mAlertHelper.showAlert(getString(R.string.app_name), String.format(getString(R.string.alert_unpair), name), getString(R.string.yes), getString(R.string.no), (dialog, which) -> {
                        dialog.dismiss();
                        getProgressHUD().setLabel(getString(R.string.deleting)).show();
                        mController.removeDevice(id, (device, success) -> {
                            hideProgressHead();
                            if (success) {
                                mCurrentFan.setHash(0);
                                mFanActions.updateFan(mCurrentFan);
                                mAdapter.delete();
                            } else {
                                if (isAdded()) {
                                    mAlertHelper.showAlert(getString(R.string.app_name), getString(R.string.fan_not_found), getString(R.string.ok),
                                            true);
                                }
                            }
                        });
                    }
                    , (dialog, which) -> dialog.dismiss()
                    , false);
        }
    }


    public void refresh() {
        // Rebuilds the rows with the same filter initData uses. The swipe hint is shown only when
        // rows exist and its preference flag is unset, and it gets a click listener so that
        // onClick can record the flag.
        List lights = mController.getDevices(20);
        List<FanModel> fanModelList = new ArrayList<>(lights.size());
        Log.e("lights ", "lights " + lights.size());
        for (Device light : (List<Device>) lights) {
            SingleDevice sDevice = ((FanActivity) getActivity()).mDeviceStore.getSingleDevice(light.getDeviceId());
            if(canShowFanInList("Refresh==", sDevice != null ? sDevice.getUuidHash() : (mCurrentFan == null ? 0 : mCurrentFan.getHash()))) {
                FanModel model = new FanModel(light.getDeviceId(), light.getName(), null);
                model.setAssociated(true);
                fanModelList.add(model);
            }
        }
        mAdapter.addDevice(fanModelList);

        if (fanModelList.size() > 0 && !getSharedPreferences().getBoolean(Constants.IS_SHOWN_SWIPE, false)) {
            swipeIndicate.setVisibility(View.VISIBLE);
            swipeIndicate.setOnClickListener(this);
        } else {
            swipeIndicate.setVisibility(View.GONE);
        }
        setEmptyTxt();
    }

    public void remove() {
        if (mAdapter != null)
            mAdapter.remove();
    }

    public void setProgress(int progress) {
        // The adapter must already exist, so this is meant to run only after onCreateView.
        mAdapter.setAssociationProgress(progress);

    }


    /**
     * Filters the appearance by hash before adding it, and each call also feeds the timeout
     * counter in delayFanNotFoundIssue.
     */
    public void newAppearance(int hash, byte[] deviceTypes, String name) {

        if (mAdapter != null && canShowFanInList("newAppearance==", hash))
            mAdapter.newAppearance(hash, deviceTypes, name);
        delayFanNotFoundIssue();
    }

    /**
     * Trace: the first call, with the counter at 0, posts the runnable and the counter becomes 1,
     * and later calls only add one. When the runnable fires it sets the counter to MAX_VALUE and
     * swaps the label text; setEmptyTxt then shows the label only if the list is still empty.
     * After that the processing text is never set again until resetMeshHandlerStatus sets the
     * counter back to 0.
     */
    private void delayFanNotFoundIssue() {
        if (mCallBackCountMesh == 0 && mNoFanFoundHandler != null) {
            mNoFanFoundHandler.postDelayed(() -> {
                mCallBackCountMesh = Integer.MAX_VALUE;
                emptyTxt.setText(getString(R.string.no_fans_found));
                setEmptyTxt();
            }, 5 * 1000);
        }

        if (mAdapter != null && mAdapter.getItemCount() == 0 && mCallBackCountMesh != Integer.MAX_VALUE) {
            emptyTxt.setVisibility(View.VISIBLE);
            emptyTxt.setText(R.string.label_processing);
        }
        if (mCallBackCountMesh != Integer.MAX_VALUE)
            mCallBackCountMesh++;
    }

    /**
     * Filters UUID events by the same hash rule, then updates the empty label's visibility.
     */
    public void newUuid(UUID uuid, int hash, int pid, int vid) {

        if (mAdapter != null && canShowFanInList("newUuid==", hash))
            mAdapter.newUuid(uuid, hash, pid, vid);
        setEmptyTxt();
    }

    public int getListCount() {
        return mAdapter.getItemCount();
    }

    @Override
    public void onClick(View view) {
        // The bottom bar asks the parent AssociationFragment to rescan. Tapping the swipe hint
        // commits its shown flag, so refresh hides the hint from then on.
        switch (view.getId()) {
            case R.id.bottomLayout:
                ((AssociationFragment) getParentFragment()).refreshScanning(true);
                break;


            case R.id.rlSwipeIndicate:
                getSharedPreferencesEditor().putBoolean(Constants.IS_SHOWN_SWIPE, true).commit();
                swipeIndicate.setVisibility(View.GONE);
                break;
        }
    }

}
