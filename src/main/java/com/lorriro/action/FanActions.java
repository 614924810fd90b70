/*
 * Gives create, update, delete, lookup and count operations on Fan rows through one ORMLite DAO
 * taken from the helper at construction. Lookups filter on the serialNumber or hash column and
 * return the first match or null. Each method catches SQLException, prints it and falls back to
 * null, zero or false rather than throwing.
 */
package com.lorriro.action;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.Fan;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class FanActions {
    private DatabaseHelper databaseHelper;
    private Dao<Fan, String> fanDao;

    public FanActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.fanDao = databaseHelper.getFanDao();
    }

    public void updateFan(Fan fan){
        try {
            // createOrUpdate inserts when no row has this object's id and updates that row
            // otherwise. The create call in insertFan instead throws on an existing id, and that
            // exception is printed and swallowed.
            fanDao.createOrUpdate(fan);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insertFan(Fan fan){
        try {
            fanDao.create(fan);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deleteFan(String serialNumber){

        int n = 0;
        try {
            DeleteBuilder<Fan, String> builder = fanDao.deleteBuilder();
            builder.where().eq("serialNumber", serialNumber);
            // Returns the number of rows removed, so 0 means no fan had that serial number or the
            // delete failed.
            n = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    public void clearTable(){
        try {
            // Deletes every row but keeps the table and its schema.
            TableUtils.clearTable(fanDao.getConnectionSource(),  Fan.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public  Fan getFan(String serialNumber){
        Fan fan = null;
        QueryBuilder<Fan, String> builder = fanDao.queryBuilder();
        try {
            builder.where().eq("serialNumber", serialNumber);
            // If several rows share the serial number, only the first one returned is used; no
            // match yields null.
            fan = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return fan;
    }

    public  Fan getFanByHash(int hash){
        Fan fan = null;
        QueryBuilder<Fan, String> builder = fanDao.queryBuilder();
        try {
            builder.where().eq("hash", hash);
            fan = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return fan;
    }

    public Boolean hasFanWithBLE_WIFi(){
        QueryBuilder<Fan, String> wifiBuilder = fanDao.queryBuilder();
        try {
            // Counts the rows where both flags are true. The result is true only if at least one
            // such fan exists, and it is false on error.
            return wifiBuilder.where().eq("hasWiFi", true).and().eq("hasBle", true).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<Fan> getCurrentNickNames(){
        List<Fan> listOfNames = null;
        QueryBuilder<Fan, String> builder = fanDao.queryBuilder();
        try {
            // Only the name column is selected, so most other fields stay unset on the returned
            // Fan objects. The list is null if the query fails.
            builder.selectColumns("name");
            listOfNames = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listOfNames;
    }
}
