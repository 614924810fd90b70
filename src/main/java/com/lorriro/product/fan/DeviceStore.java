/*
 * Keeps one mesh setting current at a time, holds its devices and groups in a map keyed by device
 * id, and writes changes through to two SQLite tables: settings, and devices keyed by (id,
 * setting_id). Callers make a setting current with loadSetting or setSetting, then call
 * loadAllDevices to fill memory from disk. addDevice, addGroupDevice, removeDevice and
 * updateDeviceName change memory and the database together. A new setting gets its id from the
 * table's autoincrement the first time it is saved, and its devices cannot be written before that.
 */
package com.lorriro.product.fan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.entities.GroupDevice;
import com.lorriro.product.fan.entities.Setting;
import com.lorriro.product.fan.entities.SingleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mesh networks (settings) and their devices and groups, kept in memory for the current setting
 * and saved in the "fan_mesh" database. Device states are kept in memory only.
 */
public class DeviceStore {

    /**
     * onUpgrade does nothing, so raising the version would leave the existing tables exactly as
     * they are.
     */
    private static final String DATABASE_NAME = "fan_mesh";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_DEVICES = "devices";

    /**
     * One open database for every store of the application.
     */
    private static SQLiteOpenHelper sHelper;
    /**
     * The application context the shared helper was made for, compared by identity to decide
     * whether to build a new helper.
     */
    private static Context sHelperContext;

    private final SQLiteOpenHelper mHelper;
    /**
     * Sorted by id, which gives getAllSingleDevices and getAllGroups their id order. Single
     * devices and groups share this one key space, and the same (id, setting_id) key on disk, so a
     * group and a device with the same id replace each other.
     */
    private final TreeMap<Integer, Device> mDevices = new TreeMap<>();
    /**
     * Null until setSetting or a successful loadSetting; while it is null, added devices live only
     * in memory and nothing is written.
     */
    private Setting mSetting;

    public DeviceStore(Context context) {
        mHelper = getHelper(context);
    }

    /**
     * Synchronized so that stores created at the same time share one helper. The helper opens the
     * database file only on the first getReadableDatabase or getWritableDatabase call.
     */
    private static synchronized SQLiteOpenHelper getHelper(Context context) {
        // A store built from any Activity maps to the same application context and reuses the
        // helper; only a different application context makes a new one.
        if (sHelper == null || sHelperContext != context.getApplicationContext()) {
            sHelperContext = context.getApplicationContext();
            sHelper = new SQLiteOpenHelper(sHelperContext, DATABASE_NAME, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // id is assigned by SQLite and reaches the Setting through saveSetting; the
                    // other columns mirror the Setting's fields.
                    db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, network_key TEXT, "
                            + "auth_required INTEGER, last_device_index INTEGER, last_group_index INTEGER)");
                    // num_groups and groups hold text of the form "key:value,..." written by
                    // appendPair and read by decodePairs. Group rows leave uuid_hash, both model
                    // columns and both texts null.
                    db.execSQL("CREATE TABLE " + TABLE_DEVICES + " (id INTEGER, setting_id INTEGER, name TEXT, is_group INTEGER, "
                            + "uuid_hash INTEGER, model_low INTEGER, model_high INTEGER, num_groups TEXT, groups TEXT, "
                            + "PRIMARY KEY (id, setting_id))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper;
    }

    public Setting getSetting() {
        return mSetting;
    }

    /**
     * Makes the setting current. With persist it is saved, and a new one gets its id. Devices of
     * another setting are dropped from memory.
     */
    public void setSetting(Setting setting, boolean persist) {
        // Compares against the old setting before replacing it: going from setting 3 to setting 5
        // empties the map, while a new object that also has id 3 keeps the loaded devices. The
        // first setting always clears.
        if (mSetting == null || mSetting.getId() != setting.getId()) {
            mDevices.clear();
        }
        mSetting = setting;
        // Without persist a new setting keeps Setting.UKNOWN_ID, so saveDevice writes none of its
        // devices until the setting is saved.
        if (persist) {
            saveSetting();
        }
    }

    /**
     * Leaves the current setting as it is when no setting has this id.
     */
    public void loadSetting(int settingId) {
        // The try-with-resources closes the cursor even when a column is missing and
        // getColumnIndexOrThrow throws.
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_SETTINGS, null, "id = ?",
                new String[]{String.valueOf(settingId)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                Setting setting = new Setting();
                setting.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                setting.setNetworkKey(cursor.getString(cursor.getColumnIndexOrThrow("network_key")));
                setting.setAuthRequired(cursor.getInt(cursor.getColumnIndexOrThrow("auth_required")) != 0);
                setting.setLastDeviceIndex(cursor.getInt(cursor.getColumnIndexOrThrow("last_device_index")));
                setting.setLastGroupIndex(cursor.getInt(cursor.getColumnIndexOrThrow("last_group_index")));
                // Goes through setSetting without persist, so loading a different id clears the
                // devices in memory and the row is not written back.
                setSetting(setting, false);
            }
        }
    }

    /**
     * Loads the devices and groups of the current setting; does nothing without one.
     */
    public void loadAllDevices() {
        if (mSetting == null) {
            return;
        }
        // Memory is emptied before reading, so devices that were added but never written, such as
        // those under an unsaved setting, are gone after this call.
        mDevices.clear();
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_DEVICES, null, "setting_id = ?",
                new String[]{String.valueOf(mSetting.getId())}, null, null, "id")) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (cursor.getInt(cursor.getColumnIndexOrThrow("is_group")) != 0) {
                    mDevices.put(id, new GroupDevice(id, name));
                } else {
                    SingleDevice device = new SingleDevice(id, name, cursor.getInt(cursor.getColumnIndexOrThrow("uuid_hash")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("model_low")), cursor.getLong(cursor.getColumnIndexOrThrow("model_high")));
                    // Each stored pair is the key and value of getNumGroupsKnown, and
                    // setNumSupportedGroups takes the value first and the key second, hence
                    // pair[1] before pair[0].
                    for (int[] pair : decodePairs(cursor.getString(cursor.getColumnIndexOrThrow("num_groups")))) {
                        device.setNumSupportedGroups(pair[1], pair[0]);
                    }
                    for (int[] pair : decodePairs(cursor.getString(cursor.getColumnIndexOrThrow("groups")))) {
                        // The slot index is cast to byte. An entry that makes setGroupId throw
                        // IndexOutOfBoundsException is skipped, so the rest of the row still
                        // loads.
                        try {
                            device.setGroupId((byte) pair[0], pair[1]);
                        } catch (IndexOutOfBoundsException ignored) {
                        }
                    }
                    mDevices.put(id, device);
                }
            }
        }
    }

    /**
     * Adds or replaces the device. A single device's id also moves the setting's last device index
     * up.
     */
    public void addDevice(Device device) {
        // Groups take the group path with persist on, so they move the last group index and never
        // the last device index.
        if (device instanceof GroupDevice) {
            addGroupDevice((GroupDevice) device, true);
            return;
        }
        mDevices.put(device.getDeviceId(), device);
        // The index only ever goes up: adding device 7 when it is 9 leaves 9, while adding 12 sets
        // 12. The setting is saved before the device, so an unsaved setting gets its id here and
        // saveDevice below can write the device.
        if (mSetting != null && device instanceof SingleDevice && device.getDeviceId() > mSetting.getLastDeviceIndex()) {
            mSetting.setLastDeviceIndex(device.getDeviceId());
            saveSetting();
        }
        // Rewrites any row with the same id under this setting.
        saveDevice(device);
    }

    /**
     * A group's id also moves the setting's last group index up.
     */
    public void addGroupDevice(GroupDevice group, boolean persist) {
        // Without persist only memory changes, and a raised last group index stays unsaved until
        // the next saveSetting.
        mDevices.put(group.getDeviceId(), group);
        if (mSetting != null && group.getDeviceId() > mSetting.getLastGroupIndex()) {
            mSetting.setLastGroupIndex(group.getDeviceId());
            if (persist) {
                saveSetting();
            }
        }
        if (persist) {
            saveDevice(group);
        }
    }

    /**
     * May return a group or a single device, and null when the id is not loaded.
     */
    public Device getDevice(int deviceId) {
        return mDevices.get(deviceId);
    }

    public SingleDevice getSingleDevice(int deviceId) {
        Device device = mDevices.get(deviceId);
        return (device instanceof SingleDevice) ? (SingleDevice) device : null;
    }

    /**
     * A new list, in id order.
     */
    public List<SingleDevice> getAllSingleDevices() {
        List<SingleDevice> devices = new ArrayList<>();
        for (Device device : mDevices.values()) {
            if (device instanceof SingleDevice) {
                devices.add((SingleDevice) device);
            }
        }
        return devices;
    }

    /**
     * A new list, in id order, so the all-devices group (id 0) comes first.
     */
    public List<Device> getAllGroups() {
        List<Device> groups = new ArrayList<>();
        for (Device device : mDevices.values()) {
            if (device instanceof GroupDevice) {
                groups.add(device);
            }
        }
        return groups;
    }

    /**
     * Position of the device among the devices of its kind, -1 when not stored.
     */
    public int getDeviceIndex(Device device) {
        if (device == null) {
            return -1;
        }
        // Groups and single devices are counted separately: with groups 0 and 2 and devices 1 and
        // 5, group 2 and device 5 are both at index 1. A new list is built on every call.
        List<? extends Device> list = (device instanceof GroupDevice) ? getAllGroups() : getAllSingleDevices();
        for (int i = 0; i < list.size(); i++) {
            // Matched by id rather than by identity, so a different object carrying a stored id
            // still finds its position.
            if (list.get(i).getDeviceId() == device.getDeviceId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The device leaves memory even when there is no setting; the database row is deleted only
     * while a setting is current.
     */
    public void removeDevice(int deviceId) {
        mDevices.remove(deviceId);
        if (mSetting != null) {
            mHelper.getWritableDatabase().delete(TABLE_DEVICES, "id = ? AND setting_id = ?",
                    new String[]{String.valueOf(deviceId), String.valueOf(mSetting.getId())});
        }
    }

    /**
     * Unknown ids are ignored. The rename is written by saving the whole device row again, not
     * just its name column.
     */
    public void updateDeviceName(int deviceId, String name) {
        Device device = mDevices.get(deviceId);
        if (device != null) {
            device.setName(name);
            saveDevice(device);
        }
    }

    /**
     * Needs a current setting; each caller in this class either checks mSetting or has just
     * assigned it.
     */
    private void saveSetting() {
        ContentValues values = new ContentValues();
        values.put("network_key", mSetting.getNetworkKey());
        values.put("auth_required", mSetting.isAuthRequired() ? 1 : 0);
        values.put("last_device_index", mSetting.getLastDeviceIndex());
        values.put("last_group_index", mSetting.getLastGroupIndex());
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (mSetting.getId() == Setting.UKNOWN_ID) {
            // insert returns the new row id, or -1 when the insert fails, and that number is cast
            // to int and kept as the setting's id.
            mSetting.setId((int) db.insert(TABLE_SETTINGS, null, values));
        } else {
            values.put("id", mSetting.getId());
            // With the id included, CONFLICT_REPLACE rewrites the existing row, or creates it
            // under that id when it is missing.
            db.insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Devices are saved only under a saved setting.
     */
    private void saveDevice(Device device) {
        if (mSetting == null || mSetting.getId() == Setting.UKNOWN_ID) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", device.getDeviceId());
        values.put("setting_id", mSetting.getId());
        values.put("name", device.getName());
        values.put("is_group", device instanceof GroupDevice ? 1 : 0);
        if (device instanceof SingleDevice) {
            SingleDevice single = (SingleDevice) device;
            values.put("uuid_hash", single.getUuidHash());
            // Index 0 of model support goes to model_low and index 1 to model_high, the order in
            // which loadAllDevices passes them back to the constructor.
            values.put("model_low", single.getModelSupport(0));
            values.put("model_high", single.getModelSupport(1));
            StringBuilder numGroups = new StringBuilder();
            for (Map.Entry<Integer, Integer> entry : single.getNumGroupsKnown().entrySet()) {
                appendPair(numGroups, entry.getKey(), entry.getValue());
            }
            values.put("num_groups", numGroups.toString());
            StringBuilder groups = new StringBuilder();
            // A slot's position becomes its key, so slots [4, 0, 7] are written as "0:4,1:0,2:7".
            List<Integer> slots = single.getGroupMembershipValues();
            for (int i = 0; i < slots.size(); i++) {
                appendPair(groups, i, slots.get(i));
            }
            values.put("groups", groups.toString());
        }
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE_DEVICES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Ints never contain ',' or ':', so decodePairs can split on those two characters.
     */
    private static void appendPair(StringBuilder builder, int key, int value) {
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(key).append(':').append(value);
    }

    /**
     * Reads "key:value,key:value" as written by appendPair.
     */
    private static List<int[]> decodePairs(String text) {
        List<int[]> pairs = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            for (String pair : text.split(",")) {
                String[] parts = pair.split(":");
                // For "3:2,0:5" this yields {3,2} and {0,5}. A pair without a colon or with a
                // non-number throws here and stops the whole load.
                pairs.add(new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])});
            }
        }
        return pairs;
    }
}
