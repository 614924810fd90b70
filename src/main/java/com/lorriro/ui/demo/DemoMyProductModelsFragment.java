/*
 * Shows a two-column grid of product models, built by ProductModel.initProductModels and bound
 * through DemoProductModelAdaptor. newInstance stores the toolbar title in the arguments.
 * onCreateView inflates the layout and calls initComponents, which reads that title back and wires
 * the RecyclerView before the view is returned.
 */
package com.lorriro.ui.demo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.adaptor.demo.DemoProductModelAdaptor;
import com.lorriro.models.ProductModel;
import com.lorriro.util.GridDividerBorderDecoration;

public class DemoMyProductModelsFragment extends BaseFragment  {

    private static final String TITLE = "title";
    private RecyclerView mRecyclerView;
    private DemoProductModelAdaptor mProductAdaptor;

    public DemoMyProductModelsFragment() {
    }

    public static DemoMyProductModelsFragment newInstance(String title) {
        DemoMyProductModelsFragment fragment = new DemoMyProductModelsFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_my_product_models, container, false);

        initComponents(view);
        initSharedPreference();

        return view;
    }

    private void initComponents(View view) {
        ((DemoMainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // A span count of 2 lays items out in two columns, so six models fill three rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(new GridDividerBorderDecoration(getActivity()));
        mProductAdaptor = new DemoProductModelAdaptor(getActivity(), new ProductModel().initProductModels(getActivity()));
        // setHasFixedSize tells the RecyclerView that its own size does not change when adapter
        // contents change, so it can skip resizing itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mProductAdaptor);
    }

}
