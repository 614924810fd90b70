/*
 * Gives save, delete, clear and query operations on Stabilizer rows through one ORMLite DAO taken
 * from the helper in the constructor. Lookups match serialNumber or hash and return the first row
 * or null. A count checks for rows with both the Wi-Fi and BLE flags, and a names-only query lists
 * rows. SQLException is caught in every method, printed, and replaced by a default return value.
 */
package com.lorriro.action;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.Stabilizer;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class StabilizerActions {
    private DatabaseHelper databaseHelper;
    private Dao<Stabilizer, String> stabilizerDao;

    public StabilizerActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.stabilizerDao = databaseHelper.getStabilizerDao();
    }

    public void updateStabilizer(Stabilizer stabilizer){
        try {
            // Updates the row that shares this object's id if one exists, otherwise inserts it.
            stabilizerDao.createOrUpdate(stabilizer);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insertStabilizer(Stabilizer stabilizer){
        try {
            // Plain insert. A row with an existing id makes create throw, and the exception is
            // printed and dropped.
            stabilizerDao.create(stabilizer);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deletestabilizer(String serialNumber){

        int n = 0;
        try {
            DeleteBuilder<Stabilizer, String> builder = stabilizerDao.deleteBuilder();
            builder.where().eq("serialNumber", serialNumber);
            // Number of rows removed for this serial number; 0 when nothing matches or on error.
            n = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    public void clearTable(){
        try {
            TableUtils.clearTable(stabilizerDao.getConnectionSource(),  Stabilizer.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public  Stabilizer getStabilizer(String serialNumber){
        Stabilizer stabilizer = null;
        QueryBuilder<Stabilizer, String> builder = stabilizerDao.queryBuilder();
        try {
            builder.where().eq("serialNumber", serialNumber);
            stabilizer = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stabilizer;
    }

    public  Stabilizer getStabilizerByHash(int hash){
        Stabilizer stabilizer = null;
        QueryBuilder<Stabilizer, String> builder = stabilizerDao.queryBuilder();
        try {
            builder.where().eq("hash", hash);
            // Matches on the int hash column and returns null when nothing matches.
            stabilizer = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stabilizer;
    }

    public Boolean hasStabilizerWithBLE_WIFi(){
        QueryBuilder<Stabilizer, String> wifiBuilder = stabilizerDao.queryBuilder();
        try {
            // True only if at least one row has hasWiFi and hasBle both true. False when no row
            // does or the count fails.
            return wifiBuilder.where().eq("hasWiFi", true).and().eq("hasBle", true).countOf() > 0;
      } catch (SQLException e) {
            e.printStackTrace();
       }
       return false;
    }

    public List<Stabilizer> getCurrentNickNames(){
        List<Stabilizer> listOfNames = null;
        QueryBuilder<Stabilizer, String> builder = stabilizerDao.queryBuilder();
        try {
            // Selects just the name column, so most other fields are not filled in on the returned
            // objects.
            builder.selectColumns("name");
            listOfNames = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listOfNames;
    }
}
