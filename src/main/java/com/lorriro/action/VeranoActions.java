/*
 * Wraps the ORMLite DAO for Verano rows, taken from the helper at construction. It offers save,
 * delete by serial number, clear, lookup by serial number and a names-only query. SQL errors are
 * caught, printed and replaced by null or 0.
 */
package com.lorriro.action;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class VeranoActions {
    private DatabaseHelper databaseHelper;
    private Dao<Verano, String> veranoDao;

    public VeranoActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.veranoDao = databaseHelper.getVeranoDao();
    }

    public void updateVerano(Verano verano){
        try {
            // Inserts or updates, depending on whether the object's id already has a row.
            veranoDao.createOrUpdate(verano);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insertVerano(Verano verano){
        try {
            veranoDao.create(verano);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deleteVerano(String serialNumber){

        int n = 0;
        try {
            DeleteBuilder<Verano, String> builder = veranoDao.deleteBuilder();
            builder.where().eq("serialNumber", serialNumber);
            // Returns the number of deleted rows; 0 when no serial number matched or the delete
            // failed.
            n = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    public void clearTable(){
        try {
            TableUtils.clearTable(veranoDao.getConnectionSource(),  Verano.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public  Verano getVerano(String serialNumber){
        Verano verano = null;
        QueryBuilder<Verano, String> builder = veranoDao.queryBuilder();
        try {
            builder.where().eq("serialNumber", serialNumber);
            // First row for the serial number, or null if there is none or the query fails.
            verano = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return verano;
    }

    public List<Verano> getCurrentNickNames(){
        List<Verano> listOfNames = null;
        QueryBuilder<Verano, String> builder = veranoDao.queryBuilder();
        try {
            // Only the name column is selected, so most other fields stay unset. The list is null
            // if the query throws.
            builder.selectColumns("name");
            listOfNames = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listOfNames;
    }
}
