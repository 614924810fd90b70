/*
 * Holds the ORMLite DAO for Plug rows, fixed as a final field in the constructor. It offers save,
 * delete and clear operations plus lookups by serialNumber or by hash. SQL errors are printed and
 * swallowed, so failures show up only as null or a zero count.
 */
package com.lorriro.action;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.Plug;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;

public class PlugActions {
    private final DatabaseHelper databaseHelper;
    private final Dao<Plug, String> plugDao;

    public PlugActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.plugDao = databaseHelper.getPlugDao();
    }

    public void updatePlug(Plug plug){
        try {
            // Inserts or updates, depending on whether a row with the same id is already stored.
            plugDao.createOrUpdate(plug);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insertPlug(Plug plug){
        try {
            plugDao.create(plug);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deletePlug(String serialNumber){

        int n = 0;
        try {
            DeleteBuilder<Plug, String> builder = plugDao.deleteBuilder();
            builder.where().eq("serialNumber", serialNumber);
            // Returns how many rows matched the serial number and were removed.
            n = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    public void clearTable(){
        try {
            // Empties the table while keeping its structure.
            TableUtils.clearTable(plugDao.getConnectionSource(),  Plug.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public  Plug getPlug(String serialNumber){
        Plug plug = null;
        QueryBuilder<Plug, String> builder = plugDao.queryBuilder();
        try {
            builder.where().eq("serialNumber", serialNumber);
            plug = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return plug;
    }

    public  Plug getPlugByHash(int hash){
        Plug plug = null;
        QueryBuilder<Plug, String> builder = plugDao.queryBuilder();
        try {
            // Matches the int hash column and returns the first matching plug, or null if there is
            // none.
            builder.where().eq("hash", hash);
            plug = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return plug;
    }
}
