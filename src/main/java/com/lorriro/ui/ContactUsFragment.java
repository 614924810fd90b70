/*
 * Shows contact options and turns each tap into an outside intent: dialing one of two numbers from
 * string resources, composing an email to the customer-care address, or opening a fixed web link.
 * MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED is set true when the view is created and cleared in
 * onDestroy.
 */
package com.lorriro.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.view.TextView;

public class ContactUsFragment extends BaseFragment implements View.OnClickListener {
    private static final String TITLE = "title";

    private CardView mMail;
    private CardView mMap;
    private TextView mCallFree;
    private TextView mCallPaid;


    public static ContactUsFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        ContactUsFragment fragment = new ContactUsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before the views are wired, and cleared again in onDestroy.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        initComponents(view);
    }

    private void initComponents(View view) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));

        mMail = view.findViewById(R.id.mail);
        mMap = view.findViewById(R.id.map);
        mCallFree = view.findViewById(R.id.callFree);
        mCallPaid = view.findViewById(R.id.callPaid);

        // The fragment handles all four taps itself, telling them apart by view id in onClick.
        mMail.setOnClickListener(this);
        mCallFree.setOnClickListener(this);
        mCallPaid.setOnClickListener(this);
        mMap.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.callFree:
                dialContactPhone(getString(R.string.cs_numbers_free));
                break;
            case R.id.callPaid:
                dialContactPhone(getString(R.string.cs_numbers_charged));
                break;
            case R.id.mail:
                // ACTION_SENDTO with a mailto URI is answered by email apps; it starts only if
                // some activity resolves it, so with none installed the tap does nothing.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
                        "mailto:" + getString(R.string.customer_care_mail_id)));
                if (isIntentAvailable(getActivity(), emailIntent)) {
                    startActivityForResult(emailIntent, 2);

                }
                break;
            case R.id.map:
                disableView(getView().findViewById(R.id.map), 1000);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/open?id=YOUR_DRIVE_FILE_ID&usp=sharing")));
                break;
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in without placing the call; fromParts
     * builds the tel URI from the raw number.
     */
    private void dialContactPhone(final String phoneNumber) {
        startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.fromParts("tel", phoneNumber, null)));
    }

    /**
     * True when at least one installed activity can handle the intent.
     */
    private boolean isIntentAvailable(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;

    }
}
