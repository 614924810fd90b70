/*
 * Shows complaint status as a vertical RecyclerView list fed by ComplaintAdaptor over
 * mComplainsItems. Setup waits for onViewCreated, where initSharedPreference runs before
 * initComponents. initComponents sets the toolbar title from the arguments, binds the views, loads
 * product names and routes clicks on the product and nickname fields to onClick. A successful
 * result for request code 0 selects the home menu item in the host activity. Destroying the
 * fragment clears a static connection flag on MainActivity.
 */
package com.lorriro.ui.demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.adaptor.ComplaintAdaptor;
import com.lorriro.entity.Product;
import com.lorriro.models.ComplainsItem;
import com.lorriro.ui.MainActivity;
import com.lorriro.view.TextInputLayout;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DemoComplaintStatusFragment extends BaseFragment implements View.OnClickListener {

    private TextInputLayout mProductLayout;
    private EditText mProduct;
    private TextView noComplaints;
    private EditText mNickNameEditText;
    private RecyclerView mRecyclerView;

    private ComplaintAdaptor mComplaintAdaptor;
    /**
     * Created with the fragment and handed to ComplaintAdaptor in initComponents.
     */
    private ArrayList<ComplainsItem> mComplainsItems = new ArrayList<>();

    private static final String TITLE = "title";
    private List<String> productNames = new ArrayList<>();
    private List<Product> availableNickNamesByProduct = new ArrayList<>();

    private String mSelectedNickNameId = "";
    private String mSelectedNickNameDeviceToken = "";


    public static DemoComplaintStatusFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        DemoComplaintStatusFragment fragment = new DemoComplaintStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_complaint_status, container, false);
    }

    /**
     * Views are looked up here rather than in onCreateView, so they exist in the inflated
     * hierarchy. initSharedPreference is called before initComponents.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSharedPreference();
        initComponents(view);
    }

    private void initComponents(View view) {
        ((DemoMainActivity)getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        mProductLayout = view.findViewById(R.id.productLayout);
        mProduct = view.findViewById(R.id.product);
        mNickNameEditText = view.findViewById(R.id.nickName);
        noComplaints=view.findViewById(R.id.noComplaints);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mComplaintAdaptor = new ComplaintAdaptor(getActivity(), mComplainsItems);
        // A LinearLayoutManager with no orientation given lays the items out vertically.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mComplaintAdaptor);

        productNames = Arrays.asList(getResources().getStringArray(R.array.products));
        mProduct.setOnClickListener(this);
        mNickNameEditText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled. getActivity().RESULT_OK reads the static Activity
        // constant, so any other result code, such as a cancel, leaves the menu unchanged.
        if(requestCode == 0) {
            if(getActivity().RESULT_OK == resultCode) ((DemoMainActivity)getActivity()).setSelectedMenu(R.id.nave_inverter_home, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Being static, the cleared flag is seen by all code that reads
        // MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED, not only by this fragment.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
    }

}
