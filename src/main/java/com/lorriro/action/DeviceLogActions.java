/*
 * Wraps the ORMLite DAO for DeviceLogModel rows. The constructor gets the DAO from the helper
 * once, and the insert, read-all and clear methods then reuse it. Each method catches
 * SQLException, prints its stack trace and returns a default instead of throwing.
 */
package com.lorriro.action;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.DeviceLogModel;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class DeviceLogActions {
    private Dao<DeviceLogModel, String> deviceLogModelDao;

    public DeviceLogActions(DatabaseHelper databaseHelper) {
        this.deviceLogModelDao =  getDeviceLogModelDao(databaseHelper);
    }

    public void insertDeviceLogModel(DeviceLogModel deviceLogModel){
        try {
            // Stamps the current epoch milliseconds on the passed object before saving. This
            // overwrites any time the caller set and changes the caller's object.
            deviceLogModel.setLogTime(System.currentTimeMillis());
            deviceLogModelDao.create(deviceLogModel);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearTable(){
        try {
            TableUtils.clearTable(deviceLogModelDao.getConnectionSource(),  DeviceLogModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<DeviceLogModel> getDeviceLogModels(){
        List<DeviceLogModel> deviceLogModelList = null;
        try {
            deviceLogModelList = deviceLogModelDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returns null, not an empty list, when the query fails, so callers must check for null.
        return deviceLogModelList;
    }

    private Dao<DeviceLogModel, String> getDeviceLogModelDao(DatabaseHelper databaseHelper) {
        if (deviceLogModelDao == null) {
            try {
                deviceLogModelDao = databaseHelper.getDeviceLogModelDao();
            } catch (Exception e) {
                // Any exception from the helper is logged and swallowed, and the method then
                // returns whatever the field holds, null if it was never set.
                Log.e("Unable to load DAO: ", e.getMessage());
                e.printStackTrace();
            }
        }
        return deviceLogModelDao;
    }
}
