/*
 * Wraps the ORMLite DAO for Pump rows, set once in the constructor. It offers save, delete and
 * clear, lookups by serial number or hash, a Wi-Fi plus BLE count and a names-only query. Every
 * method catches SQLException, prints it and returns null, 0 or false in its place.
 */
package com.lorriro.action;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.Pump;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class PumpActions {
    private DatabaseHelper databaseHelper;
    private Dao<Pump, String> pumpDao;

    public PumpActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.pumpDao = databaseHelper.getPumpDao();
    }

    public void updatePump(Pump pump){
        try {
            // Inserts when the id is not yet stored and updates the existing row otherwise.
            pumpDao.createOrUpdate(pump);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insertPump(Pump pump){
        try {
            pumpDao.create(pump);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deletePump(String serialNumber){

        int n = 0;
        try {
            DeleteBuilder<Pump, String> builder = pumpDao.deleteBuilder();
            builder.where().eq("serialNumber", serialNumber);
            // Returns the count of deleted rows; 0 means no match or a failed statement.
            n = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    public void clearTable(){
        try {
            TableUtils.clearTable(pumpDao.getConnectionSource(),  Pump.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public  Pump getPump(String serialNumber){
        Pump pump = null;
        QueryBuilder<Pump, String> builder = pumpDao.queryBuilder();
        try {
            builder.where().eq("serialNumber", serialNumber);
            // First row with that serial number, or null if there is none or the query fails.
            pump = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return pump;
    }

    public  Pump getPumpByHash(int hash){
        Pump pump = null;
        QueryBuilder<Pump, String> builder = pumpDao.queryBuilder();
        try {
            builder.where().eq("hash", hash);
            // Filters on the int hash column and takes the first row found.
            pump = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return pump;
    }

    public Boolean hasPumpWithBLE_WIFi(){
        QueryBuilder<Pump, String> wifiBuilder = pumpDao.queryBuilder();
        try {
            // countOf runs a COUNT over rows with both flags true, and any count above zero gives
            // true.
            return wifiBuilder.where().eq("hasWiFi", true).and().eq("hasBle", true).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<Pump> getCurrentNickNames(){
        List<Pump> listOfNames = null;
        QueryBuilder<Pump, String> builder = pumpDao.queryBuilder();
        try {
            // Only the name column is requested, so most other fields of each returned Pump stay
            // unset. Null is returned if the query throws.
            builder.selectColumns("name");
            listOfNames = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listOfNames;
    }
}
