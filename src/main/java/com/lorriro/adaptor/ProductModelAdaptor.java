/*
 * Shows product models as rows with a name and an icon, and opens the product list for a model
 * when it is tapped. A tap marks the matching navigation menu entry in MainActivity, then adds a
 * MyProductsFragment built from the model's id. Both calls cast the context, so it must be a
 * MainActivity. updateData swaps in a new list and rebinds all rows.
 */
package com.lorriro.adaptor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.models.ProductModel;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.MyProductsFragment;

import java.util.List;

public class ProductModelAdaptor extends RecyclerView.Adapter<ProductModelAdaptor.ProductViewHolder> {

    /**
     * Kept by reference, so changes the caller makes to this list appear on the next bind.
     */
    private List<ProductModel> mProductItems;
    private Context mContext;

    public ProductModelAdaptor(Context context, List<ProductModel> productModelList) {
        this.mContext = context;
        this.mProductItems = productModelList;
    }

    /**
     * Replaces the whole list and redraws every row, because no per-item change detail is given.
     */
    public void updateData(List<ProductModel> productModelList) {
        this.mProductItems = productModelList;
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_models, parent, false));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        ProductModel productModel = mProductItems.get(position);
        holder.mProductName.setText(productModel.getModelName());
        // getModelIcon must return a drawable resource id, which ContextCompat resolves against
        // mContext.
        holder.mProductIcon.setImageDrawable(ContextCompat.getDrawable(mContext, productModel.getModelIcon()));

        // The menu entry is marked before the fragment is added, so navigation shows the products
        // section while the model's product list opens.
        holder.itemView.setOnClickListener(view -> {
            ((MainActivity) mContext).setSelectedMenu(R.id.nave_my_products_model, false);
            ((MainActivity) mContext).addFragment(MyProductsFragment.newInstance(productModel.getModelId()));
        });
    }

    @Override
    public int getItemCount() {
        return mProductItems.size();
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {

        TextView mProductName;
        ImageView mProductIcon;

        ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            mProductName = itemView.findViewById(R.id.productName);
            mProductIcon = itemView.findViewById(R.id.productIcon);
        }
    }
}
