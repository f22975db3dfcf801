/*
 * Stores the list of TpmsElement objects in the app's default shared preferences under the key
 * "TPMS" as Java-serialized bytes encoded to Base64 text. saveTpmsSensors serializes the list and
 * writes it, and getTPMSElements decodes and deserializes it back, so the two must agree on that
 * key and encoding.
 */
package com.cydelia.smartconnectsdk.tpms.internal.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.tpms.model.TpmsElement;

import hugo.weaving.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class TpmsSharedPreferencesDao {

    public SharedPreferences sharedPref;

    public TpmsSharedPreferencesDao(Context applicationContext) {
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
    }

    public static final String TAG = TpmsSharedPreferencesDao.class.getSimpleName();

    @DebugLog
    public ArrayList<TpmsElement> getTPMSElements() {
        ArrayList<TpmsElement> tpmsElements = new ArrayList<>();
        // A null string means nothing has been saved yet, and the empty list created above is
        // returned.
        String elemsSerialized = sharedPref.getString("TPMS", null);
        if (elemsSerialized != null) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(elemsSerialized, Base64.DEFAULT)));
                // The cast is unchecked; whatever object was serialized under the key is returned
                // as the list.
                tpmsElements = (ArrayList<TpmsElement>) ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // On a decode or class failure the empty list is still returned, so callers never
                // receive null.
                FileLog.e(TAG, "Exception", e);
            }
        }
        return tpmsElements;
    }

    public void saveTpmsSensors(ArrayList<TpmsElement> elements) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new ObjectOutputStream(baos).writeObject(elements);
        } catch (IOException e) {
            FileLog.e(TAG, "IOException", e);
        }
        // commit writes synchronously before returning; Base64.DEFAULT matches the flag used when
        // decoding.
        sharedPref.edit().putString("TPMS", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)).commit();
    }
}
