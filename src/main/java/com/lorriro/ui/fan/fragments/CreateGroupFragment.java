/*
 * Lets the user name and create a fan group. Tapping the create button checks the name field, asks
 * the host activity (as DeviceController) to add the group, names it and goes back. The host must
 * implement both Communicator and DeviceController: onAttach stores it under both types, and
 * initData uses it for the title, the drawer and the done and back actions. A second path lists
 * devices that are in none of the known groups. Through FanGroupingAdapter callbacks to
 * onDeviceUpdate, it adds or removes a device's membership in the created group and reports the
 * outcome through groupListener. The done action and onDeviceUpdate both read the group field,
 * which onClick sets.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.product.fan.Appliances;
import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.entities.SingleDevice;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.product.fan.interfaces.GroupListener;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.adapters.AddOrRemoveListener;
import com.lorriro.ui.fan.adapters.CallBackListener;
import com.lorriro.ui.fan.adapters.FanGroupingAdapter;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupFragment extends BaseFragment implements View.OnClickListener, AddOrRemoveListener {


    private EditText mGroupName;
    private Button createBtn;
    private TextView txtAdd;
    private RecyclerView listFan;
    private FanGroupingAdapter mGroupAdapter;
    private Communicator communicator;
    private TextInputLayout mGroupLayout;
    /**
     * Devices offered for grouping, each wrapped as an Appliances with false as its initial flag;
     * setFanList appends to it and the adapter is given this same list.
     */
    final List<Appliances> mDistinctDevices = new ArrayList<>();
    private DeviceController mController;
    /**
     * Assigned in onClick from addLightGroup; the done handler and onDeviceUpdate dereference it,
     * so a group must exist before either runs.
     */
    private Device group;
    /**
     * Group creation in onClick runs only while this is false.
     */
    private boolean isGroupCreated = false;


    public CreateGroupFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment CreateGroupFragment.
     */
    public static CreateGroupFragment newInstance() {
        // The arguments bundle is left empty; nothing in this fragment reads it.
        CreateGroupFragment fragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast. The Communicator cast sits outside the try, so a host
        // lacking it fails with the plain ClassCastException, while a host lacking
        // DeviceController gets the explanatory message.
        if (context instanceof Activity) {
            communicator = (Communicator) context;
            try {
                mController = (DeviceController)context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement DeviceController callback interface.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_group, container, false);
        // Runs after inflation because every view lookup in initData searches the inflated layout.
        initData(view);
        return view;


    }

    private void initData(final View view) {
        mGroupName = view.findViewById(R.id.etGroupName);
        communicator.toggleDrawer(false);
        // The done action starts hidden; setFanList shows it again with the save label.
        communicator.getDoneView().setVisibility(View.GONE);
        communicator.setPageTitle(getString(R.string.title_create_group));
        communicator.toggleDrawer(true);
        // Saves the current text as the name of group and leaves the screen, so it requires group
        // to be non-null.
        communicator.getDoneView().setOnClickListener(view1 -> {
            hideKeyBoard(mGroupName);
            mController.setDeviceName(group.getDeviceId(),mGroupName.getText().toString());
                getActivity().onBackPressed();
        });
        ((FanActivity)getActivity()).getToolbar().setNavigationOnClickListener(view1 -> {
            hideKeyBoard(mGroupName);
            getActivity().onBackPressed();
        });
        createBtn = view.findViewById(R.id.btnCreate);
        createBtn.setText(getString(R.string.title_create_group));
        mGroupLayout = view.findViewById(R.id.groupLayout);
        listFan = view.findViewById(R.id.rvListFan);

        createBtn.setOnClickListener(this);
        txtAdd = view.findViewById(R.id.tvAddGrp);
        // The add label stays hidden until setFanList shows it in place of the create button.
        txtAdd.setVisibility(View.GONE);
    }

    /**
     * Switches the screen from creating to grouping: it shows the save action, hides the create
     * button and fills the list with devices outside the remaining groups.
     */
    private void setFanList() {
        communicator.setDoneButtonTxtnVisibility(getString(R.string.save), View.VISIBLE);

        final List<Device> deviceList = mController.getDevices(20);

        createBtn.setVisibility(View.GONE);
        txtAdd.setVisibility(View.VISIBLE);
        List<Device> groupList = mController.getGroups();
        // The first entry of getGroups is dropped before comparing, so membership in that entry
        // alone does not exclude a device; an empty group list makes remove(0) throw
        // IndexOutOfBoundsException.
        groupList.remove(0);

        if (deviceList.size() > 0){
            for(int i=0;i<deviceList.size();i++){
                // Each device is cast to SingleDevice; one with no memberships at all is always
                // listed.
                if(((SingleDevice)deviceList.get(i)).getGroupMembership().size()==0){
                    mDistinctDevices.add(new Appliances(deviceList.get(i),false));
                }
                else{
                    // Only list devices that belong to none of the known groups
                    boolean flag = false;
                    // A device is kept only if none of its group ids matches a remaining group's
                    // id; e.g. with groups [5, 7] left, membership [5] excludes the device and [9]
                    // keeps it.
                    for(Device d:groupList){
                        if(((SingleDevice)deviceList.get(i)).getGroupMembership().contains(d.getDeviceId())) {
                            flag = true;
                        }
                    }
                    if(!flag){
                        mDistinctDevices.add(new Appliances(deviceList.get(i),false));
                    }
                }
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            listFan.setLayoutManager(layoutManager);
            mGroupAdapter = new FanGroupingAdapter(getContext(), mDistinctDevices, this);
            listFan.setAdapter(mGroupAdapter);




            // Separates "everything filtered out" from the else branch's "no devices returned at
            // all".
            if(mDistinctDevices.size()==0)
                Toast.makeText(getActivity(), getString(R.string.all_devices_assigned_to_group), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(getActivity(),getString(R.string.no_device_found),Toast.LENGTH_SHORT).show();



    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Only the create button is handled. An empty name sets an error on the input layout and
        // creates nothing. Otherwise the group is added, the keyboard hidden, a toast shown, the
        // name set through mController, and the screen popped.
        switch (v.getId()) {
            case R.id.btnCreate:
                if (!isGroupCreated) {
                    if (TextUtils.isEmpty(mGroupName.getText().toString())) {
                        mGroupLayout.setError(getString(R.string.group_name_empty));
                    } else {
                        // Casts the activity directly; it is the same object that onAttach stored
                        // as mController.
                        group = ((DeviceController) getActivity()).addLightGroup(mGroupName.getText().toString());
                        hideKeyBoard(v);
                        Toast.makeText(getActivity(), getString(R.string.group_added), Toast.LENGTH_SHORT).show();

                        mController.setDeviceName(group.getDeviceId(),mGroupName.getText().toString());
                        getActivity().onBackPressed();
                    }
                }
                break;
        }

    }


    /**
     * Called by the adapter when a device is toggled. It shows a progress label, marks the device
     * as selected on the activity and edits the device's membership list in place. It then sends
     * the whole list to setDeviceGroups with groupListener as the callback.
     */
    @Override
    public void onDeviceUpdate(Device deviceToUpdate, boolean isAdded, CallBackListener listener) {

        getProgressHUD().setLabel(getString(isAdded?R.string.adding:R.string.removing));
        getProgressHUD().show();
        ((FanActivity)getActivity()).mDeviceStore.getDeviceIndex(group);
        (((FanActivity)getActivity())).setSelectedDeviceId(deviceToUpdate.getDeviceId());
        List<Integer> groups = ((SingleDevice) deviceToUpdate).getGroupMembership();

        // Adding appends group's id without checking whether it is already present.
        if (isAdded)
            groups.add(group.getDeviceId());
        else {
            for (int groupIdx = 0; groupIdx < groups.size(); groupIdx++) {
                if (groups.get(groupIdx) == group.getDeviceId())
                    groups.remove(groupIdx);
            }
        }

        ((FanActivity)getActivity()).setDeviceGroups(groups,groupListener);
    }

    /**
     * Runs when setDeviceGroups reports back: it always hides the progress shown in onDeviceUpdate
     * and shows a toast only on failure; groupId and message are not read.
     */
    private GroupListener groupListener = (groupId,success,message)->{
        hideProgressHead();
        if(!success)
            Toast.makeText(getActivity(), getString(R.string.imagina_not_found), Toast.LENGTH_SHORT).show();

    };
}
