/*
 * Home screen fragment: it sets the toolbar title from its "title" argument and shows three
 * shortcut images that switch MainActivity's navigation to products, complaints or contact. Only
 * for India does it show the service and contact shortcuts and a language menu. Choosing English
 * or Hindi asks BaseActivity.editLanguage to confirm, and its callback stores "en" or "hi" in
 * shared preferences before switching the app language. Create it through newInstance, since
 * initComponents reads the argument bundle.
 */
package com.lorriro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.helper.LanguageListener;
import com.lorriro.ui.verano.BaseFragment;
import com.lorriro.view.TextView;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private TextView mVersionText;
    private static final String TITLE = "title";
    private AppCompatImageView mProducts;
    private AppCompatImageView mServiceRequest;
    private AppCompatImageView mContactUs;

    /**
     * The title goes in the argument bundle, which the fragment system keeps across recreation,
     * unlike a constructor field.
     */
    public static HomeFragment newInstance(final String title) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents(view);
        initSharedPreference();
        addEventListeners();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the items that are already in the menu first, so outside India the toolbar shows
        // no menu items.
        menu.clear();
        if (isCountryIndia())
        inflater.inflate(R.menu.menu_language,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.english:
                ((BaseActivity) getActivity()).editLanguage("English", new LanguageListener() {
                    @Override
                    public void onSelectLanguage(String selLanguage) {
                        // Both menu items share this logic; the language returned, not the item
                        // that opened the dialog, decides the stored code: "English" gives "en",
                        // and anything else gives "hi".
                        if (selLanguage.equals("English")) {
                            // commit writes synchronously, so the stored language is saved before
                            // the app language switches.
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("en");
                        } else {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("hi");

                        }
                    }
                });
                break;
            case R.id.hindi:
                ((BaseActivity) getActivity()).editLanguage("Hindi", new LanguageListener() {
                    @Override
                    public void onSelectLanguage(String selLanguage) {
                        if (selLanguage.equals("English")) {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("en");
                        } else {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("hi");
                        }
                    }
                });
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initComponents(View v) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        mVersionText = v.findViewById(R.id.title);
        mProducts = v.findViewById(R.id.my_products);
        mServiceRequest = v.findViewById(R.id.service_request);
        mContactUs = v.findViewById(R.id.contact_us);
        RelativeLayout mContactUsContainer = v.findViewById(R.id.contact_us_container);
        RelativeLayout mServiceRequestContainer = v.findViewById(R.id.service_request_container);
        // INVISIBLE keeps the hidden containers' space in the layout, so the products shortcut
        // does not move outside India.
        mContactUsContainer.setVisibility(isCountryIndia() ? View.VISIBLE : View.INVISIBLE);
        mServiceRequestContainer.setVisibility(isCountryIndia() ? View.VISIBLE : View.INVISIBLE);
    }


    private void addEventListeners() {
        mProducts.setOnClickListener(this);
        mServiceRequest.setOnClickListener(this);
        mContactUs.setOnClickListener(this);
    }


    /**
     * Each shortcut only selects a navigation entry in MainActivity, so the host must be a
     * MainActivity or the cast fails.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_products:
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_my_products, false);
                break;
            case R.id.service_request:
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_complaint, false);
                break;
            case R.id.contact_us:
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_contact, false);
                break;
        }
    }
}
