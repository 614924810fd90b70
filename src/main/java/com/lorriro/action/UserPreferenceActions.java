/*
 * Treats UserPreference rows as a key-value store over an ORMLite DAO taken from the helper in the
 * constructor. Values are saved with createOrUpdate, and they are read back, tested for presence
 * or deleted by matching the key column. SQL errors are printed and turned into null, false or 0.
 */
package com.lorriro.action;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.UserPreference;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;

public class UserPreferenceActions {
    private DatabaseHelper databaseHelper;
    private Dao<UserPreference, String> preferenceDao;

    public UserPreferenceActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.preferenceDao = databaseHelper.getPreferenceDao();
    }

    public  void  insertOrUpdateKey(UserPreference userPreference){
        try {
            // Updates a stored row with the same id, otherwise inserts a new one.
            preferenceDao.createOrUpdate(userPreference);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deleteKey(String key){
        int n = 0;
        try {
            DeleteBuilder<UserPreference, String> builder = preferenceDao.deleteBuilder();
            builder.where().eq("key", key);
            // Removes every row whose key matches and returns that count. For example, it returns
            // 1 for a single stored key and 0 if the key is absent.
            n = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    public boolean checkKey(String key){
        QueryBuilder<UserPreference, String> builder = preferenceDao.queryBuilder();
        try {
            builder.where().eq("key", key);
            // Only whether the row exists matters; its value is ignored.
            UserPreference src = builder.queryForFirst();
            if (src != null) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void clearTable(){
        try {
            // Removes all stored keys but keeps the table.
            TableUtils.clearTable(preferenceDao.getConnectionSource(),  UserPreference.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getKeyValue(String key){
        String keyValue = null;
        QueryBuilder<UserPreference, String> builder = preferenceDao.queryBuilder();
        try {
            builder.where().eq("key", key);
            UserPreference userPreference = builder.queryForFirst();
            if (userPreference != null){
                // A missing key and a failed query both give null.
                keyValue = userPreference.getValue();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return keyValue;
    }
}
