/*
 * Fan list entry that extends Device with id and name, adding its scan info, an association
 * progress value and an associated flag.
 */
package com.lorriro.ui.fan.adapters;

import com.lorriro.product.fan.entities.Device;

public class FanModel extends Device {

    private ScanInfo scanInfo;

    /**
     * New fans start unassociated with progress 0, so FanListAdapter shows them with the pair and
     * attention icons.
     */
    private int progress = 0;
    private boolean isAssociated = false;

    public FanModel(int id, String name, ScanInfo scanInfo) {
        super(id, name);
        this.scanInfo = scanInfo;
    }

    public ScanInfo getScanInfo() {
        return scanInfo;
    }

    public void setScanInfo(ScanInfo scanInfo) {
        this.scanInfo = scanInfo;
    }

    public boolean isAssociated() {
        return isAssociated;
    }

    public void setAssociated(boolean isAssociated) {
        this.isAssociated = isAssociated;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
