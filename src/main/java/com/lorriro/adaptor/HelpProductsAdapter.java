/*
 * Lists help topics by product, each row showing an upper-cased name and an image, and sends a tap
 * to the matching help screen. Routing compares the item's name with localized string resources.
 * Water heaters and smart fans open a HelpSelectionFragment inside MainActivity, while the other
 * products start a tutorial activity, some with an extra that tells it which variant to show. The
 * context must be a MainActivity for the fragment cases. A name that matches none of the strings
 * does nothing.
 */
package com.lorriro.adaptor;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.models.HelpProductModel;
import com.lorriro.ui.HelpSelectionFragment;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.fan.activity.TutorialBldcFanActivity;
import com.lorriro.ui.fan.activity.TutorialFanActivity;
import com.lorriro.ui.inverter.TutorialActivity;
import com.lorriro.ui.plug.activity.PlugTutorialActivity;
import com.lorriro.ui.stabilizer.TutorialStabilizerActivity;
import com.lorriro.util.Util;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelpProductsAdapter extends RecyclerView.Adapter<HelpProductsAdapter.HelpProductVH> {

    /**
     * The empty initial list is always replaced in the constructor by the caller's list, which is
     * kept by reference.
     */
    List<HelpProductModel> list = new ArrayList<>();
    Context context;

    public HelpProductsAdapter(List<HelpProductModel> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public HelpProductVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_help_product, parent, false);

        return new HelpProductVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HelpProductVH viewHolder, int i) {
        // Locale.ROOT keeps upper-casing independent of the device language; for example, a
        // lower-case "i" becomes "I" even on a Turkish locale.
        viewHolder.tvName.setText(list.get(i).name.toUpperCase(Locale.ROOT));
        viewHolder.ivProduct.setImageResource(list.get(i).imageId);
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time instead of using i, so a row that has moved
                // since binding still routes by its current item. The raw name is compared here,
                // not the upper-cased text that is shown.
                String name = list.get(viewHolder.getAdapterPosition()).name;
                // Matching uses exact equality with string resources in the current locale, so
                // model names must hold the same localized text for a tap to route.
                if (name.equals(context.getString(R.string.water_heater))) {
                    ((MainActivity) context).addFragment(new HelpSelectionFragment(HelpSelectionFragment.ListType.Heaters));
                }
                else if (name.equals(context.getString(R.string.smart_fan))) {
                    ((MainActivity) context).addFragment(new HelpSelectionFragment(HelpSelectionFragment.ListType.Fans));
                }
                else {
                    // Stays null when no product string matches, and then no activity is started.
                    Intent intent = null;
                    if (name.equals(context.getString(R.string.inverter))) {
                        intent = new Intent(context, TutorialActivity.class);
                    }
                    else if (name.equals(context.getString(R.string.label_model_pump))) {
                        intent = new Intent(context, com.lorriro.ui.pump.TutorialActivity.class);
                    }
                    else if (name.equals(context.getString(R.string.stabilizer))) {
                        intent = new Intent(context, TutorialStabilizerActivity.class);
                    }
                    else if (name.equals(context.getString(R.string.verano))) {
                        intent = new Intent(context, com.lorriro.ui.verano.TutorialActivity.class);
                    }
                    else if(Util.isIrisOrPebble(name)){
                        intent = new Intent(context, com.lorriro.ui.verano.iris.TutorialActivity.class);
                      intent.putExtra("is_pebble",name.equals(context.getString(R.string.pebble)));
                    }
                      else if (name.equals(context.getString(R.string.imagina_fan))) {
                        intent = new Intent(context, TutorialFanActivity.class);
                    }else if (name.equals(context.getString(R.string.bldc_fan))) {
                        intent = new Intent(context, TutorialBldcFanActivity.class);
                    }
                    else if (name.equals(context.getString(R.string.insight_fan))) {
                        // The insight fan reuses the BLDC fan tutorial and is marked by the
                        // is_insight_fan extra.
                        intent = new Intent(context, TutorialBldcFanActivity.class);
                        intent.putExtra("is_insight_fan", true);
                    }
                    else if (name.equals(context.getString(R.string.plug))) {
                        intent = new Intent(context, PlugTutorialActivity.class);
                    }
                    // Reached only for non-fragment products; this guard makes an unknown name a
                    // no-op.
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Only defers to the superclass and adds no behaviour.
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Keeps the whole row in view so that the click handler covers the entire item, not just the
     * name or the image.
     */
    public class HelpProductVH extends RecyclerView.ViewHolder {

        ImageView ivProduct;
        TextView tvName;
        View view;

        HelpProductVH(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            ivProduct = itemView.findViewById(R.id.ivProduct);
            view = itemView;
        }
    }
}
