/*
 * Shows the help screen's list of product types, or of heater or fan models, built from string and
 * drawable resources into a RecyclerView. The list that appears is held in a static listType set
 * by the one-argument constructor, so the most recently constructed instance decides it for every
 * instance and for isModelList. While the fragment exists it sets
 * MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED to true, and onDestroy resets it to false.
 */
package com.lorriro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.adaptor.HelpProductsAdapter;
import com.lorriro.models.HelpProductModel;

import java.util.ArrayList;
import java.util.List;

public class HelpSelectionFragment extends BaseFragment {

    private RecyclerView rvHelpProducts;
    /**
     * Static, so it is shared and outlives the instance; while it is null, refreshUI adds no rows
     * and isModelList cannot be evaluated.
     */
    private static ListType listType;

    /**
     * For the system, which rebuilds a restored fragment through this constructor; MainActivity
     * then shows its start screen in its place.
     */
    public HelpSelectionFragment() {
    }

    public HelpSelectionFragment(ListType listType) {
        HelpSelectionFragment.listType = listType;
    }

    /**
     * True for the Heaters and Fans lists, false for All.
     */
    public static boolean isModelList() {
        return listType.equals(ListType.Heaters) || listType.equals(ListType.Fans);
    }

    public enum ListType {
        All,
        Heaters,
        Fans,
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_help_selection, container, false);
        rvHelpProducts = root.findViewById(R.id.rvHelpProducts);
        refreshUI();


        return root;
    }

    /**
     * Builds a new adapter on each call, so calling it again after listType changes shows the new
     * list; rows appear in the order they are added.
     */
    void refreshUI() {
        List<HelpProductModel> list = new ArrayList<>();

        if (listType == ListType.All) {

            list.add(new HelpProductModel(getString(R.string.water_heater), R.drawable.ic_heater));
            list.add(new HelpProductModel(getString(R.string.inverter), R.drawable.ic_inverter_model));
            list.add(new HelpProductModel(getString(R.string.smart_fan), R.drawable.ic_fan_model));
            list.add(new HelpProductModel(getString(R.string.label_model_pump), R.drawable.ic_pump_model));
            list.add(new HelpProductModel(getString(R.string.label_model_stabilizer), R.drawable.ic_stabilizer_model));
            list.add(new HelpProductModel(getString(R.string.plug), R.drawable.ic_plug_model));

        } else if (listType == ListType.Heaters) {
            list.add(new HelpProductModel(getString(R.string.verano), R.drawable.ic_heater_model));
            list.add(new HelpProductModel(getString(R.string.iris), R.drawable.ic_iris));
            list.add(new HelpProductModel(getString(R.string.pebble), R.drawable.ic_pebble));

        } else if (listType == ListType.Fans) {
            list.add(new HelpProductModel(getString(R.string.imagina_fan), R.drawable.ic_fan_model));
            list.add(new HelpProductModel(getString(R.string.bldc_fan), R.drawable.ic_fan_model));
            list.add(new HelpProductModel(getString(R.string.insight_fan), R.drawable.ic_fan_model));
        }
        HelpProductsAdapter mAdapter = new HelpProductsAdapter(list, getContext());
        rvHelpProducts.setAdapter(mAdapter);
        rvHelpProducts.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        initComponents(view);
    }

    /**
     * The toolbar title needs the fragment to be attached to a MainActivity, since the cast fails
     * otherwise.
     */
    private void initComponents(View v) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getString(R.string.help));
        rvHelpProducts = v.findViewById(R.id.rvHelpProducts);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
    }
}
