/*
 * Orders SingleDevice objects by name, comparing digit runs as numbers and other runs as text. Any
 * other pair, or a null name, compares equal.
 */
package com.lorriro.product.fan;

import com.lorriro.product.fan.entities.SingleDevice;

import java.util.Comparator;

public class DevicesComparator implements Comparator<Object> {
    @Override
    public int compare(Object o1, Object o2) {
        String d1 = null;
        String d2 = null;
        if(o1 instanceof SingleDevice && o2 instanceof SingleDevice) {
            d1 = ((SingleDevice)o1).getName();
            d2 = ((SingleDevice)o2).getName();
        }
        if(d1 == null || d2 == null) {
            return 0;
        }

        // Split names into alternating runs of digits and non-digits
        String[] d1split = d1.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        String[] d2split = d2.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        for (int i = 0; i < d1split.length; i++) {
            if(i >= d2split.length)
                break;
            // Differing runs are compared as integers, so Fan 2 against Fan 10 gives 2 - 10 = -8.
            // If either run is not a number, the whole names are compared as plain strings. Runs
            // such as 01 and 1 are numerically equal, so the loop moves on.
            int res = d1split[i].compareTo(d2split[i]);
            if (res != 0) {
                int comp;
                try {
                    comp = Integer.parseInt(d1split[i]) - Integer.parseInt(d2split[i]);
                } catch (Exception ex) {
                    return d1.compareTo(d2);
                }
                if (comp != 0) {
                    return comp;
                }
            }
        }
        // When all shared runs match, the shorter name sorts first.
        return (d1.length() < d2.length()) ? -1 : ((d1.length() > d2.length()) ? 1 :0);
    }
}
