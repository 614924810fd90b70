/*
 * Keeps the app's local SQLite schema in step with its ORMLite entity classes and hands out DAOs
 * for them. The Android open helper calls onCreate when no database exists and onUpgrade when the
 * stored version is below DATABASE_VERSION. onUpgrade sends each old version to a step that
 * rebuilds or alters tables, and that step then re-enters onUpgrade one version higher. Some steps
 * reach the schema through the lazy DAO getters to run raw SQL, so those getters can fill their
 * caches before any other caller uses them. Every SQLException here is caught and printed or
 * ignored, so callers never see schema or DAO failures.
 */
package com.lorriro.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.DeviceLogModel;
import com.lorriro.entity.Fan;
import com.lorriro.entity.FanLog;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.UserPreference;
import com.lorriro.entity.Verano;

import java.sql.SQLException;

/**
 * ORMLite open helper for the "lorriro" database. It owns ten entity tables, builds them on first
 * open, and moves older schemas forward in onUpgrade. DAOs are fetched lazily and cached on the
 * helper instance.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    // name of the database file
    private static final String DATABASE_NAME = "lorriro";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 20;

    /**
     * Cached DAOs, one per entity. Each stays null until its getter's first getDao call succeeds,
     * and is then reused for later calls.
     */
    private Dao<UserPreference, String> preferenceDao = null;
    private Dao<Product, String> productDao = null;
    private Dao<Verano, String> veranoDao = null;
    private Dao<Inverter, String> inverterDao = null;
    private Dao<DeviceLogModel, String> deviceLogModelDao = null;
    private Dao<FanLog, String> fanLogDao = null;
    private Dao<Plug, String> plugDao = null;
    private Dao<Fan, String> fanDao = null;
    private Dao<Pump, String> pumpDao = null;
    private Dao<Stabilizer, String> stabilizerDao = null;

    /**
     * Passes a null cursor factory, so queries use SQLite's default cursors. The version passed
     * here decides whether the framework calls onCreate or onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // All ten createTable calls share one try. If one fails, the tables after it are not
        // created and the error is dropped without logging.
        try {
            TableUtils.createTable(connectionSource, UserPreference.class);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Verano.class);
            TableUtils.createTable(connectionSource, Inverter.class);
            TableUtils.createTable(connectionSource, DeviceLogModel.class);
            TableUtils.createTable(connectionSource, Fan.class);
            TableUtils.createTable(connectionSource, FanLog.class);
            TableUtils.createTable(connectionSource, Pump.class);
            TableUtils.createTable(connectionSource, Stabilizer.class);
            TableUtils.createTable(connectionSource, Plug.class);
        } catch (SQLException ignored) {
        }
    }

    public void clearAllTables() {
        // Deletes every row but keeps each table and its schema, so cached DAOs stay usable. A
        // failure stops the remaining clears, and later tables keep their rows.
        try {
            TableUtils.clearTable(getConnectionSource(), UserPreference.class);
            TableUtils.clearTable(getConnectionSource(), Product.class);
            TableUtils.clearTable(getConnectionSource(), Verano.class);
            TableUtils.clearTable(getConnectionSource(), Inverter.class);
            TableUtils.clearTable(getConnectionSource(), DeviceLogModel.class);
            TableUtils.clearTable(getConnectionSource(), Fan.class);
            TableUtils.clearTable(getConnectionSource(), FanLog.class);
            TableUtils.clearTable(getConnectionSource(), Pump.class);
            TableUtils.clearTable(getConnectionSource(), Stabilizer.class);
            TableUtils.clearTable(getConnectionSource(), Plug.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step below does its work and then calls onUpgrade again with oldVersion + 1, so one
     * call walks the chain up to the latest schema. For example, a database at version 3 runs
     * updateFromVersion3To5 for 3, 4 and 5, then moves on to 6. There is no case for 20
     * (DATABASE_VERSION), which is where the recursion ends. Raising the version needs a case for
     * the old number and a step that recurses.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Worked case: a database stored at version 16 runs case 16, which adds the unit column.
        // The recursion then runs 17 (fan and verano columns), 18 (product location columns) and
        // 19 (plug rebuilt). At 20 no case matches, so the chain returns. Any oldVersion outside 1
        // to 19 does nothing.
        switch (oldVersion) {
            case 1:
                updateFromVersion1(database, connectionSource, oldVersion, newVersion);
                break;
            case 2:
                updateFromVersion2(database, connectionSource, oldVersion, newVersion);
                break;
            case 3:
            case 4:
            case 5:
                updateFromVersion3To5(database, connectionSource, oldVersion, newVersion);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                updateFromVersion6To11(database, connectionSource, oldVersion, newVersion);
                break;
            case 12:
                updateFromVersion12(database, connectionSource, oldVersion, newVersion);
                break;
            case 13:
                updateFromVersion13(database, connectionSource, oldVersion, newVersion);
                break;
            case 14:
                updateFromVersion14(database, connectionSource, oldVersion, newVersion);
                break;
            case 15:
                updateFromVersion15(database, connectionSource, oldVersion, newVersion);
                break;
            case 16:
                updateFromVersion16(database, connectionSource, oldVersion, newVersion);
                break;
            case 17:
                updateFromVersion17(database, connectionSource, oldVersion, newVersion);
                break;
            case 18:
                updateFromVersion18(database, connectionSource, oldVersion, newVersion);
                break;
            case 19:
                updateFromVersion19(database, connectionSource, oldVersion, newVersion);
                break;
        }
    }

    /**
     * Rebuilds the plug table from its entity class. dropTable with true ignores a missing table,
     * and any stored plug rows are lost.
     */
    private void updateFromVersion19(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Plug.class, true);
            TableUtils.createTable(connectionSource, Plug.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs whether or not the try succeeded, so a failed step is only printed and the chain
        // still moves on. Every step below ends the same way.
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Step for version 17. Both helpers throw on the first ALTER that fails, so a failure in the
     * fan columns also skips the verano columns.
     */
    private void updateFromVersion17(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            upgradeFanTableForBldc();
            upgradeVeranoTableForPebble();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Step for version 18 adds four nullable TEXT columns to product. executeRaw sends the SQL
     * over the shared connection, so the entity of the DAO that issues it does not change which
     * table is altered.
     */
    private void updateFromVersion18(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            getInverterDao().executeRaw("ALTER TABLE `product` ADD COLUMN countryCode TEXT;");
            getInverterDao().executeRaw("ALTER TABLE `product` ADD COLUMN countryName TEXT;");
            getInverterDao().executeRaw("ALTER TABLE `product` ADD COLUMN timezoneId TEXT;");
            getInverterDao().executeRaw("ALTER TABLE `product` ADD COLUMN timezoneName TEXT;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Adds columns in place, so existing fan rows keep their data and hold NULL in each new
     * column. SQLite rejects ADD COLUMN for a name that already exists, and that error ends the
     * method before the remaining columns.
     */
    private void upgradeFanTableForBldc() throws SQLException {
        getFanDao().executeRaw("ALTER TABLE `fan` ADD COLUMN isConfigured INTEGER;");
        getFanDao().executeRaw("ALTER TABLE `fan` ADD COLUMN isShared TEXT;");
        getFanDao().executeRaw("ALTER TABLE `fan` ADD COLUMN sharedList TEXT;");
        getFanDao().executeRaw("ALTER TABLE `fan` ADD COLUMN productUrl TEXT;");
        getFanDao().executeRaw("ALTER TABLE `fan` ADD COLUMN hasBle INTEGER;");
        getFanDao().executeRaw("ALTER TABLE `fan` ADD COLUMN hasWiFi INTEGER;");
        getFanDao().executeRaw("ALTER TABLE `fan` ADD COLUMN uuid TEXT;");
        getFanDao().executeRaw("ALTER TABLE `fan` ADD COLUMN modelCode TEXT;");
    }

    /**
     * The statements go through the fan DAO's connection but change the verano table. Existing
     * verano rows get NULL in both new columns.
     */
    private void upgradeVeranoTableForPebble() throws SQLException {
        getFanDao().executeRaw("ALTER TABLE `verano` ADD COLUMN macAddress TEXT;");
        getFanDao().executeRaw("ALTER TABLE `verano` ADD COLUMN productImage TEXT;");
    }

    /**
     * Step for version 15. Dropping and recreating product throws away all stored product rows.
     */
    private void updateFromVersion15(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.createTable(connectionSource, Product.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * SQLite fills the added column with its DEFAULT, so every existing product row gets '5' as
     * its unit.
     */
    private void updateFromVersion16(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            getProductDao().executeRaw("ALTER TABLE `product` ADD COLUMN unit TEXT DEFAULT '5';");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Step for version 14 rebuilds four tables. All drops run before any create, so each
     * createTable finds no old table. Rows in those tables are lost.
     */
    private void updateFromVersion14(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Verano.class, true);
            TableUtils.dropTable(connectionSource, Stabilizer.class, true);
            TableUtils.dropTable(connectionSource, Inverter.class, true);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Verano.class);
            TableUtils.createTable(connectionSource, Stabilizer.class);
            TableUtils.createTable(connectionSource, Inverter.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Step for version 13 rebuilds product and inverter and discards their rows.
     */
    private void updateFromVersion13(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Inverter.class, true);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Inverter.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Step for version 1 drops seven tables and calls onCreate to build the full set again.
     * onCreate swallows its own errors, so a createTable failure there never reaches this catch.
     */
    private void updateFromVersion1(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, UserPreference.class, true);
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Verano.class, true);
            TableUtils.dropTable(connectionSource, DeviceLogModel.class, true);
            TableUtils.dropTable(connectionSource, Fan.class, true);
            TableUtils.dropTable(connectionSource, FanLog.class, true);
            TableUtils.dropTable(connectionSource, Pump.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Step for version 2 only adds the inverter table and leaves the others as they are.
     */
    private void updateFromVersion2(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.createTable(connectionSource, Inverter.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Shared by versions 3, 4 and 5. The body ignores oldVersion, so each version in that range
     * repeats the same rebuild of product and fan and discards their rows again.
     */
    private void updateFromVersion3To5(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Fan.class, true);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Fan.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Shared by versions 6 to 11. The body ignores oldVersion, so each of those versions repeats
     * the rebuild of product, inverter and pump before the chain reaches 12.
     */
    private void updateFromVersion6To11(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Inverter.class, true);
            TableUtils.dropTable(connectionSource, Pump.class, true);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Inverter.class);
            TableUtils.createTable(connectionSource, Pump.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * Step for version 12 rebuilds product and pump and discards their rows.
     */
    private void updateFromVersion12(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Pump.class, true);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Pump.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onUpgrade(database, connectionSource, ++oldVersion, newVersion);
    }

    /**
     * If getDao fails, the error is printed and null is returned. The field stays null, so the
     * next call tries again. The other getters below follow the same pattern.
     */
    public Dao<UserPreference, String> getPreferenceDao() {
        if (preferenceDao == null) {
            try {
                preferenceDao = getDao(UserPreference.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return preferenceDao;
    }

    public Dao<Product, String> getProductDao() {
        if (productDao == null) {
            try {
                productDao = getDao(Product.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return productDao;
    }

    public Dao<Verano, String> getVeranoDao() {
        if (veranoDao == null) {
            try {
                veranoDao = getDao(Verano.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return veranoDao;
    }

    public Dao<Inverter, String> getInverterDao() {
        if (inverterDao == null) {
            try {
                inverterDao = getDao(Inverter.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return inverterDao;
    }

    public Dao<DeviceLogModel, String> getDeviceLogModelDao() {
        if (deviceLogModelDao == null) {
            try {
                deviceLogModelDao = getDao(DeviceLogModel.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return deviceLogModelDao;
    }

    public Dao<Fan, String> getFanDao() {
        if (fanDao == null) {
            try {
                fanDao = getDao(Fan.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return fanDao;
    }

    public Dao<Pump, String> getPumpDao() {
        if (pumpDao == null) {
            try {
                pumpDao = getDao(Pump.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return pumpDao;
    }

    public Dao<Stabilizer, String> getStabilizerDao() {
        if (stabilizerDao == null) {
            try {
                stabilizerDao = getDao(Stabilizer.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return stabilizerDao;
    }

    public Dao<FanLog, String> getFanLogDao() {
        if (fanLogDao == null) {
            try {
                fanLogDao = getDao(FanLog.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return fanLogDao;
    }

    public Dao<Plug, String> getPlugDao() {
        if (plugDao == null) {
            try {
                plugDao = getDao(Plug.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return plugDao;
    }

    @Override
    public void close() {
        // Closes the connection source first, then clears the cached DAOs listed here so later
        // getter calls fetch them again through getDao.
        super.close();
        preferenceDao = null;
        productDao = null;
        veranoDao = null;
        deviceLogModelDao = null;
        fanDao = null;
        pumpDao = null;
        stabilizerDao = null;
        plugDao = null;
    }
}
