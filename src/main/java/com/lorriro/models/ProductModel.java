/*
 * Serves both as one product-model entry (name, short id code, int icon) and as a builder of a
 * fixed list of six such entries. Calling initProductModels on a no-arg instance reads each name
 * from string resources through the given Context and adds the entries via addModel. Entries built
 * by the private constructor leave productModels null.
 */
package com.lorriro.models;

import android.content.Context;

import com.lorriro.R;

import java.util.ArrayList;
import java.util.List;

public class ProductModel {

    private String modelName;
    private String modelId;
    private int modelIcon;

    /**
     * Null until initProductModels assigns it; addModel depends on that assignment happening
     * first.
     */
    private List<ProductModel> productModels;

    public ProductModel() {
    }

    private ProductModel(String modelName, String modelId, int modelIcon) {
        this.modelName = modelName;
        this.modelId = modelId;
        this.modelIcon = modelIcon;
    }

    public List<ProductModel> initProductModels(Context context) {
        // A new list on each call, so repeated calls never collect duplicates and lists returned
        // earlier are left as they were.
        productModels = new ArrayList<>();

        String inverter = context.getString(R.string.label_model_inverters);
        String fan = context.getString(R.string.label_model_fans);
        String waterHeater = context.getString(R.string.label_model_water_heaters);
        String pump = context.getString(R.string.label_model_pump);
        String stabilizer = context.getString(R.string.label_model_stabilizer);
        String smartPlug = context.getString(R.string.label_model_smart_plug);

        // Call order sets list order: index 0 is the inverter entry with id INV, and index 5 is
        // the smart-plug entry with id PLG.
        addModel(inverter, "INV", R.drawable.ic_inverter_model);
        addModel(fan, "SF1", R.drawable.ic_fan_model);
        addModel(waterHeater, "VR1", R.drawable.ic_heater);
        addModel(pump, "PMP", R.drawable.ic_pump_model);
        addModel(stabilizer, "STBR", R.drawable.ic_stabilizer_model);
        addModel(smartPlug, "PLG", R.drawable.ic_plug_model);

        return productModels;
    }

    private void addModel(String modelName, String modelId, int modelIcon) {
        productModels.add(new ProductModel(modelName, modelId, modelIcon));
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getModelIcon() {
        return modelIcon;
    }

    public void setModelIcon(int modelIcon) {
        this.modelIcon = modelIcon;
    }


}
