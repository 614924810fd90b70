/*
 * Shows one row per ProductModel in a RecyclerView, with the model's name and icon taken from the
 * row_product_models layout. Clicking a row whose model id is "INV" makes the hosting
 * DemoMainActivity select a menu item and add a DemoMyProductsFragment for that id. Clicking any
 * other row only shows a short toast. updateData swaps in a new list and refreshes every row.
 */
package com.lorriro.adaptor.demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.models.ProductModel;
import com.lorriro.ui.demo.DemoMainActivity;
import com.lorriro.ui.demo.DemoMyProductsFragment;

import java.util.List;

public class DemoProductModelAdaptor extends RecyclerView.Adapter<DemoProductModelAdaptor.DemoProductViewHolder> {

    /**
     * This must be a DemoMainActivity for the "INV" click to work, because the listener casts it.
     * Any other Context throws ClassCastException at that point.
     */
    private Context mContext;
    private List<ProductModel> mProductItems;

    public DemoProductModelAdaptor(Context context, List<ProductModel> productItems) {
        mContext = context;
        mProductItems = productItems;
    }

    /**
     * Keeps the caller's list by reference and redraws all rows, since notifyDataSetChanged
     * reports no per-item changes. A null list makes getItemCount throw on the next layout pass.
     */
    public void updateData(List<ProductModel> productItems) {
        mProductItems = productItems;
        notifyDataSetChanged();
    }

    @Override
    public DemoProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DemoProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_models, parent, false));
    }

    @Override
    public void onBindViewHolder(final DemoProductViewHolder holder, final int position) {
        ProductModel mProductModel = mProductItems.get(position);
        holder.mProductName.setText(mProductModel.getModelName());
        holder.mProductIcon.setImageDrawable(ContextCompat.getDrawable(mContext, mProductModel.getModelIcon()));
        // The lambda captures the model bound at this position, so a click acts on whichever model
        // was last bound to this holder.
        holder.itemView.setOnClickListener(v -> {
            if ("INV".equals(mProductModel.getModelId())) {
                ((DemoMainActivity) mContext).setSelectedMenu(R.id.nave_my_products_model, false);
                ((DemoMainActivity) mContext).addFragment(DemoMyProductsFragment.newInstance(mProductModel.getModelId()));
            } else {
                Toast.makeText(mContext, "Coming soon", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mProductItems.size();
    }

    class DemoProductViewHolder extends RecyclerView.ViewHolder {
        TextView mProductName;
        ImageView mProductIcon;

        DemoProductViewHolder(View view) {
            super(view);
            mProductName = view.findViewById(R.id.productName);
            mProductIcon = view.findViewById(R.id.productIcon);
        }
    }

}
