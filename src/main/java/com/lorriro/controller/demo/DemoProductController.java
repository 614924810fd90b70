/*
 * Demo-mode counterpart of ProductController that maps a product code to icon, home menu item and
 * drawer menu resource IDs. Its tables cover fewer cases: "PLG" has no entry in any of them and
 * "SF1" has no home item, so those lookups return -1 or the default drawer. "INV" uses the demo
 * inverter drawer, and "SF1" always gets the plain fan drawer without reading the database.
 */
package com.lorriro.controller.demo;

import com.lorriro.R;
import com.lorriro.action.VeranoActions;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.util.Util;

public class DemoProductController {

    /**
     * Only the iris marker is checked for "VR1", so pebble models get the generic heater icon
     * here, and modelName must be non-null on that branch.
     */
    public static int getProductIcon(String productCode, String modelName) {
        switch (productCode) {
            case "VR1":
                return modelName.contains(VeranoConstants.TYPE_IRIS) ? R.drawable.ic_iris : R.drawable.ic_heater_model;
            case "SF1":
                return R.drawable.ic_fan_model;
            case "INV":
                return R.drawable.ic_inverter_model;
            case "STBR":
                return R.drawable.ic_stabilizer_model;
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
            case "INV":
                return R.id.nave_inverter_home;
            case "STBR":
                return R.id.nav_stabilizer_home;
            case "PMP":
                return R.id.nav_pump_home;
            default:
                return -1;
        }
    }

    /**
     * The "VR1" branch reads the stored heater record on each getVerano call, and iris and pebble
     * models get the iris drawer in both connection modes.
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

            case "INV":
                return R.menu.menu_demo_inverter_drawer;
            case "SF1":
                return R.menu.menu_fan_drawer;
            case "STBR":
                return R.menu.menu_stabilizer_drawer;
            case "PMP":
                return R.menu.menu_pump_drawer;

            default:
                return R.menu.menu_drawer;
        }
    }

}
