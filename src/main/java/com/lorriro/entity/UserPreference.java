package com.lorriro.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One stored key/value pair of the signed-in user (access_token, refresh_token, email…).
 * UserPreferenceActions looks rows up by the "key" column. The id is given by the caller, so each
 * key keeps a fixed row and storing it again replaces that row.
 */
@DatabaseTable(tableName = "userpreference")
public class UserPreference {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField(columnName = "key")
    private String key;

    @DatabaseField(columnName = "value")
    private String value;

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
