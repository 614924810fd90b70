/*
 * Maps a product code string ("VR1", "SF1", "INV", "STBR", "PLG", "PMP") to the Android resource
 * IDs the UI needs for that product: a list icon, the home item in the navigation menu, and the
 * navigation drawer menu. The icon and home-item choices are pure lookups. The drawer choice also
 * reads the stored product record through the database helper, so its result depends on what was
 * saved for the given serial number.
 */
package com.lorriro.controller;

import com.lorriro.R;
import com.lorriro.action.ProductActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.entity.Product;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.util.Util;

public class ProductController {

    /**
     * For "VR1" the model name is tested for the iris marker before the pebble marker, so a name
     * holding both gets the iris icon, and modelName must be non-null on that branch. Unknown
     * codes give -1, which is not a valid resource ID, so callers must check for it.
     */
    public static int getProductIcon(String productCode, String modelName) {
        switch (productCode) {
            case "VR1":
                return modelName.contains(VeranoConstants.TYPE_IRIS) ? R.drawable.ic_iris : modelName.contains(VeranoConstants.TYPE_PEBBLE) ? R.drawable.ic_pebble : R.drawable.ic_heater_model;
            case "SF1":
                return R.drawable.ic_fan_model;
            case "INV":
                return R.drawable.ic_inverter_model;
            case "STBR":
                return R.drawable.ic_stabilizer_model;
            case "PLG":
                return R.drawable.ic_plug_model;
            case "PMP":
                return R.drawable.ic_pump_model;
            default:
                return -1;
        }
    }

    public static int getProductHomeMenuID(String productCode) {
        switch (productCode) {
            case "VR1":
                return R.id.nave_verano_home;
            case "SF1":
                return R.id.nav_fan_enviro_home;
            case "INV":
                return R.id.nave_inverter_home;
            case "STBR":
                return R.id.nav_stabilizer_home;
            case "PLG":
                return R.id.nave_plug_home;
            case "PMP":
                return R.id.nav_pump_home;
            default:
                return -1;
        }
    }

    /**
     * For "VR1", iris or pebble models get the iris drawer whether or not the heater is set to
     * connect over the internet. That flag only chooses between the internet and Wi-Fi drawers for
     * other models, and each getVerano call reads the stored record again.
     */
    public static int getProductMenu(String productCode, String serialNumber, DatabaseHelper databaseHelper) {
        switch (productCode) {
            case "VR1":
                VeranoActions actions = new VeranoActions(databaseHelper);
                if (actions.getVerano(serialNumber).isConnectInternet()) {
                    if (actions.getVerano(serialNumber).getModelName() != null && Util.isIrisOrPebble(actions.getVerano(serialNumber).getModelName())) {
                        return R.menu.menu_iris_drawer;
                    }
                    return R.menu.menu_verano_internet_drawer;
                } else {
                    if (actions.getVerano(serialNumber).getModelName() != null && Util.isIrisOrPebble(actions.getVerano(serialNumber).getModelName())) {
                        return R.menu.menu_iris_drawer;
                    }
                    return R.menu.menu_verano_wifi_drawer;
                }

            // A missing product record or a non-BLDC model both fall through to the plain fan
            // drawer instead of failing.
            case "SF1":
                ProductActions productActions = new ProductActions(databaseHelper);
                Product product = productActions.getProductBySerialNumber(serialNumber);
                if (product != null && Util.isBldcFan(product.getModelName())) {
                    return R.menu.menu_fan_enviro_drawer;
                }
                return R.menu.menu_fan_drawer;

            case "INV":
                return R.menu.menu_inverter_drawer;
            case "STBR":
                return R.menu.menu_stabilizer_drawer;
            case "PLG":
                return R.menu.menu_plug_drawer;
            case "PMP":
                return R.menu.menu_pump_drawer;

            default:
                return R.menu.menu_drawer;
        }
    }

}
