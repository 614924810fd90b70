package com.lorriro.models.ac;

import java.util.List;

/**
 * One AC brand of the cloud's remote list, read with Gson. The list is a JSON object keyed by
 * brand name, so the name is set from the key after parsing. id names the brand's folder of
 * remote files and model holds the numbers of its remote files.
 */
public class ACManufacture {
    private int id;
    private String name;
    private List<Integer> model;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getModel() {
        return model;
    }
}
