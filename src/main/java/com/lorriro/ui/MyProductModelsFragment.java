/*
 * Shows a two-column grid of product models taken from ProductModel, under a toolbar title passed
 * in through newInstance. The host activity must be a MainActivity, because the title is set
 * through its toolbar view. The options menu is cleared and, only for India, replaced with a
 * language menu; choosing a language saves "en" or "hi" under IS_LANGUAGE_SET and then asks the
 * activity to switch the app language.
 */
package com.lorriro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.BaseActivity;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.adaptor.ProductModelAdaptor;
import com.lorriro.constant.Constants;
import com.lorriro.helper.LanguageListener;
import com.lorriro.models.ProductModel;
import com.lorriro.util.GridDividerBorderDecoration;

public class MyProductModelsFragment extends BaseFragment {

    private static final String TITLE = "title";
    private RecyclerView mRecyclerView;
    private ProductModelAdaptor mProductAdaptor;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MyProductModelsFragment.
     */
    public static MyProductModelsFragment newInstance(String title) {
        MyProductModelsFragment fragment = new MyProductModelsFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Enable the options menu for this fragment
        setHasOptionsMenu(true);
        // setHasOptionsMenu is called before the superclass onCreate so the fragment takes part in
        // menu creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_product_models, container, false);

        initComponents(rootView);

        initSharedPreference();

        return rootView;
    }

    // Clear default hardware menu & add customize menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes items already added by the activity or other fragments, so outside
        // India the menu is left empty.
        menu.clear();
        if (isCountryIndia()) {
            inflater.inflate(R.menu.menu_language, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.english:
                ((BaseActivity) getActivity()).editLanguage("English", new LanguageListener() {
                    @Override
                    public void onSelectLanguage(String selLanguage) {

                        // Any value other than "English" is treated as Hindi; commit writes the
                        // preference synchronously before the language change is applied.
                        if(selLanguage.equals("English")) {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("en");
                        } else {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("hi");
                        }
                    }
                });
                return super.onOptionsItemSelected(item);
            case R.id.hindi:
                ((BaseActivity) getActivity()).editLanguage("Hindi", new LanguageListener() {

                    @Override
                    public void onSelectLanguage(String selLanguage) {

                        if(selLanguage.equals("English")) {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("en");
                        } else {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("hi");
                        }
                    }
                });
            // After starting the Hindi selection, the hindi case falls through to here and returns
            // the superclass result, as the english case does.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initComponents(View rootView) {

        ((MainActivity)getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));

        mRecyclerView = rootView.findViewById(R.id.recyclerView);


        // The grid uses two columns, and the decoration draws the dividers between cells.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        mRecyclerView.addItemDecoration(new GridDividerBorderDecoration(getActivity()));


        // The model list is built once when the view is created and is not refreshed afterwards.
        mProductAdaptor = new ProductModelAdaptor(getActivity(), new ProductModel().initProductModels(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mProductAdaptor);
    }
}
