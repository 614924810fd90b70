/*
 * Keeps a map from serial number to item in a Java-serialized file named InverterSelfDiagnose.ser
 * in the working directory. saveToLocal loads the whole map, puts the item under its serial number
 * (replacing any earlier entry) and rewrites the file. The public readLocal loads the map and
 * looks up one entry. Failed reads give an empty map, so a missing file starts a new map.
 */
package com.lorriro.models;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TreeMap;

public class InverterSelfDiagnoseItem implements Serializable {
    private int turboMode;

    public void saveToLocal(String serialNumber, InverterSelfDiagnoseItem inverterSelfDiagnoseItem) {
        // The map is read before the output stream opens, because opening FileOutputStream
        // truncates the file; reading afterwards would find it empty and drop every stored entry.
        TreeMap<String, InverterSelfDiagnoseItem> localObject = readLocal();
        try (FileOutputStream inverterSelfDiagnose = new FileOutputStream("InverterSelfDiagnose.ser");
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(inverterSelfDiagnose)) {
            localObject.put(serialNumber, inverterSelfDiagnoseItem);
            objectOutputStream.writeObject(localObject);
        } catch (Exception ex) {

        }
    }

    /**
     * Returns null when the serial number has no entry, since TreeMap.get returns null for a
     * missing key; a new item comes back only if the lookup throws, such as on a null key under
     * natural ordering.
     */
    public InverterSelfDiagnoseItem readLocal(String serialNumber) {
        try {
            return readLocal().get(serialNumber);
        } catch (Exception ex) {
            return new InverterSelfDiagnoseItem();
        }
    }

    private TreeMap<String, InverterSelfDiagnoseItem> readLocal() {
        try (FileInputStream fileInputStream = new FileInputStream("InverterSelfDiagnose.ser");
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            TreeMap<String, InverterSelfDiagnoseItem> readObject = new TreeMap<String, InverterSelfDiagnoseItem>();
            // If the file holds an object of another type, the cast throws and the catch returns
            // an empty map.
            return readObject = (TreeMap<String, InverterSelfDiagnoseItem>) objectInputStream.readObject();
        } catch (Exception ex) {
            return new TreeMap<String, InverterSelfDiagnoseItem>();
        }
    }

}
