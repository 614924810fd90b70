/*
 * Lists the mesh groups from the activity's DeviceController, with the first entry dropped. From
 * the list the user can open, rename or delete a group, add appliances to it or remove them, or
 * open an all-lights controller. The list is built in initData and rebuilt by refresh on every
 * onResume. A coach mark is shown until it is tapped once, and the empty layout stays hidden while
 * the coach mark is visible. A membership edit changes the selected device's group list in place
 * and sends it through FanActivity.setDeviceGroups; if groupListener reports failure, a saved
 * Runnable puts the old list back.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.entities.SingleDevice;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.product.fan.interfaces.GroupListener;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.adapters.CallBackListener;
import com.lorriro.ui.fan.adapters.GroupListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListOfGroupFragment extends BaseFragment
        implements View.OnClickListener, GroupListAdapter.OnClickListener
{

    private List<Device> mGroups;
    private GroupListAdapter mGroupListAdapter;
    private RecyclerView listFan;
    private DeviceController mController;
    private Communicator communicator;
    private Button addGroup;
    private LinearLayout emptyView;
    private View coachView;
    /**
     * Listener from the appliance dialog's callback; it is told the result only when a group
     * update fails.
     */
    public CallBackListener mCallBackListener;
    /**
     * Put back the membership list edited by the latest onAdd; it is built before the update is
     * sent and run only when the update fails.
     */
    private Runnable mRestoreMembership;

    public ListOfGroupFragment() {
        // Required empty public constructor
    }

    /**
     * The groups live only in the field and the Bundle stays empty, so a recreated fragment starts
     * with null and initData asks the controller instead.
     */
    public static ListOfGroupFragment newInstance(List<Device> groups) {
        ListOfGroupFragment fragment = new ListOfGroupFragment();
        Bundle args = new Bundle();
        fragment.mGroups = groups;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_list_of_group, container, false);
        initSharedPreference();
        initAlertHelper();
        initData(v);
        return v;
    }


    /**
     * Needs initData to have run. This keeps the empty layout and the coach mark from showing at
     * the same time.
     */
    private void setEmpty() {
        //Validation for empty list and coach mark
        if (mGroupListAdapter.getItemCount() > 0 || coachView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void initData(View view) {
        emptyView = view.findViewById(R.id.emptyLayout);
        coachView = view.findViewById(R.id.coachMark);

        addGroup = view.findViewById(R.id.btnAdd);
        listFan = view.findViewById(R.id.rvListFan);

        LinearLayoutManager layoutManager = new
                LinearLayoutManager(getContext());
        listFan.setLayoutManager(layoutManager);

        // remove(0) acts on the list object itself, so a list passed to newInstance also loses its
        // first entry for the caller.
        if (mGroups == null)
            mGroups = mController.getGroups();
        if (mGroups.size() > 0)
            mGroups.remove(0);

        mGroupListAdapter = new GroupListAdapter(getContext(), mGroups, this);
        listFan.setAdapter(mGroupListAdapter);
        addGroup.setOnClickListener(this);
        view.findViewById(R.id.btnAll).setOnClickListener(this);
        // The coach mark only gets a click listener while its flag is unset; tapping it stores the
        // flag and hides it.
        if(getSharedPreferences().getBoolean(Constants.IS_SHOWN_COACH_MARK, false)){
            coachView.setVisibility(View.GONE);
        }else{
            coachView.setOnClickListener(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // communicator is set only for Activity contexts, but the DeviceController cast is
        // required.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAdd:
                // The parent fragment is recorded as the previous fragment before the screen
                // switches to CreateGroupFragment.
                communicator.setPreviousFragment(getParentFragment());
                communicator.replaceFragment(new CreateGroupFragment());
                break;

            case R.id.btnAll:
                // Device id 0 with group mode set opens the controller under the all-lights title.
                mController.setSelectedDeviceId(0);
                LorriRoControllerFragment fragment1 = LorriRoControllerFragment.newInstance(getString(R.string.all_lights));
                fragment1.setIsGroup(true);
                communicator.replaceFragment(fragment1);
                break;



            case R.id.coachMark:
                getSharedPreferencesEditor().putBoolean(Constants.IS_SHOWN_COACH_MARK, true).commit();
                coachView.setVisibility(View.GONE);
                setEmpty();
                break;
        }
    }

    public void refresh() {
        // Each refresh fetches a fresh list, drops its first entry, passes it to the adapter and
        // then checks the empty state again.
        mGroups = mController.getGroups();
        if (mGroups.size() > 0)
            mGroups.remove(0);
        mGroupListAdapter.addDevice(mGroups);

        //Validation for empty list and coach mark
        setEmpty();

    }

    @Override
    public void onItemClick(int position, int pid, String name) {
        // The value passed as position is used as the selected device id.
        mController.setSelectedDeviceId(position);
        LorriRoControllerFragment fragment = LorriRoControllerFragment.newInstance(name);
        fragment.setIsGroup(true);
        communicator.replaceFragment(fragment);
    }

    @Override
    public void onEdit(int position, String name) {
        EditDeviceNameDialog renameDialog = new EditDeviceNameDialog(getActivity(), position, name, (id, newName) -> {
            mController.setDeviceName(id, newName);
            // The adapter row is renamed directly instead of reloading the whole list.
            mGroupListAdapter.changeName(id, newName);
        });
        renameDialog.setCancelable(false);
        renameDialog.show();
    }

    @Override
    public void onAdd(final Device group) {
        // The dialog opens only when the controller reports at least one device; otherwise a toast
        // is shown.
        if(mController.getDevices(20).size()>0){
            new AddApplianceDialogBuilder(getActivity(), group.getDeviceId(), (device, adding, listener) -> {
                // The dialog's device must be a SingleDevice. Its membership list is copied before
                // the edit and then changed in place: e.g. [3,5] with group 7 added is sent as
                // [3,5,7], and removing group 5 from [3,5] sends [3].
                mCallBackListener = listener;
                getProgressHUD().setLabel(getString(adding ? R.string.adding: R.string.removing));
                getProgressHUD().show();
                ((FanActivity) getActivity()).setSelectedDeviceId(device.getDeviceId());
                List<Integer> groupList = ((SingleDevice) device).getGroupMembership();
                final List<Integer> previousGroups = new ArrayList<>(groupList);
                // Restoring clears and refills the same list object, so every holder of it sees
                // the old membership again.
                mRestoreMembership = () -> { groupList.clear(); groupList.addAll(previousGroups); };
                if (adding)
                    groupList.add(group.getDeviceId());
                else {
                    for (int j = 0; j < groupList.size(); j++) {
                        if (groupList.get(j) == group.getDeviceId())
                            groupList.remove(j);
                    }
                }
                ((FanActivity) getActivity()).setDeviceGroups(groupList, groupListener);

            }).showDialog();
        }else{
            Toast.makeText(getActivity(),"No appliances",Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDelete(String name, final int pid) {

        // After a successful delete, the adapter drops the row and the empty state is checked
        // again; on failure only a toast is shown.
        mAlertHelper.showAlert(getString(R.string.app_name), String.format(getString(R.string.alert_delete), name), getString(R.string.yes), getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                    getProgressHUD().setLabel(getString(R.string.deleting)).show();
                    mController.removeGroup(pid, (device, success) -> {
                        hideProgressHead();
                        if (success) {
                            mGroupListAdapter.delete();
                            setEmpty();
                        } else {
                            Toast.makeText(getActivity(), "Please try after sometime", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                , (dialog, which) -> dialog.dismiss()
                , false);
    }


    /**
     * On success, mRestoreMembership and mCallBackListener stay set until the next onAdd
     * overwrites them. On failure, the membership is restored, the dialog's listener is told
     * false, and both fields are cleared.
     */
    private GroupListener groupListener = new GroupListener() {


        @Override
        public void groupsUpdated(int id, boolean success, String errorMessage) {
            hideProgressHead();
            if (success) mGroupListAdapter.notifyFanAdded();

            if (!success) {
                Toast.makeText(getActivity(), getString(R.string.imagina_not_found), Toast.LENGTH_SHORT).show();
                if (mRestoreMembership != null) mRestoreMembership.run();
                mRestoreMembership = null;
                if(mCallBackListener!=null){
                    mCallBackListener.isSuccess(success);
                }
                mCallBackListener = null;
            }
        }
    };

}
