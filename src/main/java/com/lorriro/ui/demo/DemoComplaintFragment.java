/*
 * Builds a complaint form screen: the view is inflated in onCreateView, and initComponents sets
 * the host toolbar title from the fragment's arguments. It then looks up the message, subject,
 * product and nickname fields with their layouts and loads the product names from a resource
 * array. The submit button and the product and nickname fields all send their clicks to this
 * fragment's onClick.
 */
package com.lorriro.ui.demo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.view.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DemoComplaintFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle key that newInstance writes the title under and initComponents reads it back from.
     */
    private static final String TITLE = "title";

    private String mailerSn;
    private String mailerModel;

    private EditText mMessageEditText;
    private TextInputLayout mMessageLayout;

    private EditText mSubjectEditText;
    private TextInputLayout mSubjectLayout;

    private EditText mProductEditText;
    private TextInputLayout mProductLayout;

    private EditText mNickNameEditText;
    private TextInputLayout mNickNameLayout;

    private Button mSubmit;

    private String selectedProductModelIris;
    private String selectedNickNameSerialNumber;
    private String selectedProductCode;
    private String mailerNickname;
    private String selectedNickName;
    private String mailerType;

    private List<String> productNames = new ArrayList<>();
    private List<Product> availableNickNamesByProduct = new ArrayList<>();

    private String mSelectedNickNameId = "";
    private String mSelectedModelName = "";
    private String mSelectedSerialNumber = "";
    private String mSelectedNickNameDeviceToken = "";
    private String mSelectedProductCode = "";

    /**
     * The title goes into the arguments Bundle rather than a field, because Android keeps fragment
     * arguments when it re-creates the fragment.
     */
    public static DemoComplaintFragment newInstance(String title) {
        DemoComplaintFragment fragment = new DemoComplaintFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complaint, container, false);
        initComponents(view);
        return view;
    }

    /**
     * The host activity must be a DemoMainActivity or the cast throws. The fragment must have been
     * made with newInstance, or getArguments() returns null.
     */
    private void initComponents(View view) {
        ((DemoMainActivity)getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        mSubmit = view.findViewById(R.id.submit);
        mMessageEditText = view.findViewById(R.id.message);
        mSubjectEditText = view.findViewById(R.id.subject);
        mProductEditText = view.findViewById(R.id.product);
        mNickNameEditText = view.findViewById(R.id.nickName);
        mMessageLayout = view.findViewById(R.id.messageLayout);
        mSubjectLayout = view.findViewById(R.id.subjectLayout);
        mProductLayout = view.findViewById(R.id.productLayout);
        mNickNameLayout = view.findViewById(R.id.nickNameLayout);
        // Arrays.asList returns a fixed-size list backed by the array, so adding to or removing
        // from productNames would throw UnsupportedOperationException.
        productNames = Arrays.asList(getResources().getStringArray(R.array.products));

        // One listener serves all three views, so onClick has to tell them apart by view id.
        mSubmit.setOnClickListener(this);
        mProductEditText.setOnClickListener(this);
        mNickNameEditText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
