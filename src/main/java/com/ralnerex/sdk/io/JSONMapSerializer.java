/*
 * Turns a list of objects into versioned JSON bytes and back, using a
 * PersistenceHelper.PersistableObjectConverter to flatten each object into a property table and
 * rebuild it. Writing produces one object with a "v" version string and an "elements" array
 * holding one JSON object per item. Reading accepts the data only when its "v" equals the
 * converter's current required version.
 */
package com.ralnerex.sdk.io;

import com.ralnerex.util.Log;
import com.ralnerex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.json.me.JSONWriter;

public class JSONMapSerializer implements PersistenceHelper.MapSerializer {

    private static final String TAG = "JSONMapSerializer";

    public byte[] serialize(Vector cache, PersistenceHelper.PersistableObjectConverter converter) {
        byte[] data = null;

        // A null or empty list yields null rather than an empty JSON document.
        if (cache != null && cache.size() != 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter outputStreamWriter = null;
            try {
                // If UTF-8 is not supported, the platform default encoding is used instead.
                outputStreamWriter = new OutputStreamWriter(baos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                outputStreamWriter = new OutputStreamWriter(baos);
            }
            try {
                JSONWriter jsonWriter = new JSONWriter(outputStreamWriter);
                jsonWriter.object();
                // The version is written so that deserialize can reject data saved under a
                // different converter version.
                jsonWriter.key("v").value(converter.getRequiredVersion());
                jsonWriter.key("elements");
                jsonWriter.array();
                Enumeration e = cache.elements();
                while (e.hasMoreElements()) {
                    Object object = e.nextElement();
                    Hashtable properties = converter.getProperties(object);
                    jsonWriter.object();
                    Enumeration propertyEnum = properties.keys();
                    while (propertyEnum.hasMoreElements()) {
                        String key = (String) propertyEnum.nextElement();
                        jsonWriter.key(key).value(properties.get(key));
                    }
                    jsonWriter.endObject();
                }
                jsonWriter.endArray();
                jsonWriter.endObject();
                // Closing the writer flushes its buffered characters into the byte stream, so it
                // must happen before toByteArray.
                outputStreamWriter.close();
                data = baos.toByteArray();
            } catch (Exception e) {
                // Any failure while writing is rethrown unchecked, so the caller gets no partial
                // data.
                throw new RuntimeException("Problem generating JSON " + e.toString());
            }
        }
        return data;
    }

    public Vector deserialize(byte[] data, PersistenceHelper.PersistableObjectConverter converter) {
        Vector cache = null;
        // Null or empty input returns null.
        if (data != null && data.length != 0) {
            String jsonData = Utilities.fromUTF8(data);

            try {
                JSONTokener jsonTokener = new JSONTokener(jsonData);
                JSONObject jsonFile = (JSONObject) jsonTokener.nextValue();
                // Example: data saved with "v" of "2" and read by a converter requiring "3" is
                // only logged as outdated, and null is returned.
                if (converter.getRequiredVersion().equals(jsonFile.getString("v"))) {
                    JSONArray jsonArray = jsonFile.getJSONArray("elements");
                    cache = new Vector(jsonArray.length());
                    // One table is reused for every element and cleared after each call, so
                    // createFromProperties must copy what it needs rather than keep the table.
                    Hashtable properties = new Hashtable();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                        Enumeration e = jsonArrayObject.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            // getString hands every value back as a string, so numbers and
                            // booleans written out come back as their text.
                            properties.put(key, jsonArrayObject.getString(key));
                        }
                        cache.addElement(converter.createFromProperties(properties));
                        properties.clear();
                    }
                } else {
                    Log.i(TAG, "Cached file is outdated.");
                }
            } catch (Exception e) {
                // The vector is created before the loop, so a failure midway returns the elements
                // built so far; a failure before that returns null.
                Log.e(TAG, "Could not deserialize json", e);
            }
        }
        return cache;
    }
}
