/*
 * Wraps the ORMLite DAO for Inverter rows, taken from the helper in the constructor. It offers
 * save, delete by serial number, lookup by serial number, clear and a capability count. Each
 * method catches SQLException, prints it and returns null, 0 or false instead of passing the error
 * on.
 */
package com.lorriro.action;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.Inverter;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;

public class InverterActions {
    private DatabaseHelper databaseHelper;
    private Dao<Inverter, String> inverterDao;

    public InverterActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.inverterDao = databaseHelper.getInverterDao();
    }

    public void updateInverter(Inverter inverter){
        try {
            // Inserts when no row has this object's id and updates that row otherwise;
            // insertInverter below only inserts.
            inverterDao.createOrUpdate(inverter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insertInverter(Inverter inverter){
        try {
            inverterDao.create(inverter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deleteInverter(String serialNumber){

        int n = 0;
        try {
            DeleteBuilder<Inverter, String> builder = inverterDao.deleteBuilder();
            builder.where().eq("serialNumber", serialNumber);
            // Count of deleted rows. For example, it is 1 when one inverter had that serial number
            // and 0 when none did or the statement failed.
            n = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    public void clearTable(){
        try {
            TableUtils.clearTable(inverterDao.getConnectionSource(),  Inverter.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public  Inverter getInverter(String serialNumber){
        Inverter inverter = null;
        QueryBuilder<Inverter, String> builder = inverterDao.queryBuilder();
        try {
            builder.where().eq("serialNumber", serialNumber);
            // Returns null both when no inverter has the serial number and when the query throws,
            // so callers cannot tell the two cases apart.
            inverter = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return inverter;
    }

    public Boolean hasInverterWithBLE_WIFi(){
        QueryBuilder<Inverter, String> wifiBuilder = inverterDao.queryBuilder();
        try {
            // True when at least one inverter has both hasWiFi and hasBle set to true.
            return wifiBuilder.where().eq("hasWiFi", true).and().eq("hasBle", true).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
