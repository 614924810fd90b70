/*
 * Reads and writes FanLog rows through an ORMLite DAO that the constructor gets once through the
 * private getter. A log is looked up by deviceID, saved with createOrUpdate, and the whole table
 * can be emptied. SQL errors are printed and swallowed.
 */
package com.lorriro.action;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.FanLog;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;

public class FanLogActions {
    private DatabaseHelper databaseHelper;
    private Dao<FanLog, String> fanLogDao;

    public FanLogActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.fanLogDao =  getFanLogDao(databaseHelper);
    }

    public FanLog getFanLogByDeviceId(int deviceID){
        FanLog fanLog = null;
        QueryBuilder<FanLog, String> builder = fanLogDao.queryBuilder();
        try {
            builder.where().eq("deviceID", deviceID);
            // Returns the first row for the device, or null when none matches or the query fails.
            fanLog =  builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return fanLog;
    }

    public  void  insertOrUpdateFanLog(FanLog fanLog){
        try {
            // Updates the stored row when this object's id is already present, otherwise inserts
            // it.
            fanLogDao.createOrUpdate(fanLog);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearTable(){
        try {
            TableUtils.clearTable(fanLogDao.getConnectionSource(),  FanLog.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private Dao<FanLog, String> getFanLogDao(DatabaseHelper databaseHelper) {
        if (fanLogDao == null) {
            try {
                fanLogDao = databaseHelper.getFanLogDao();
            } catch (Exception e) {
                // On failure the field remains null and is returned as null.
                Log.e("Unable to load DAO: ", e.getMessage());
                e.printStackTrace();
            }
        }
        return fanLogDao;
    }
}
