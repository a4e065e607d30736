/*
 * Storage abstraction: save, load and delete raw bytes by id. It also supplies the serializer that
 * turns lists of objects into those bytes.
 */
package com.ralnerex.sdk.io;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public interface PersistenceHelper {

    public void init(Object persistenceClass);

    public void save(String id, byte[] data);

    public void delete(String name);

    public byte[] load(String id);

    public InputStream loadFile(String id);

    public MapSerializer getPersistenceSerializer();

    /**
     * Converts a whole list of objects to one byte array and back.
     */
    public interface MapSerializer {
        public byte[] serialize(Vector cache, PersistableObjectConverter converter);
        public Vector deserialize(byte[] buffer, PersistableObjectConverter converter);
    }

    /**
     * Maps one object to and from a property table, tagged with a version string.
     */
    public interface PersistableObjectConverter {
        public String getRequiredVersion();
        public Hashtable getProperties(Object object);
        public Object createFromProperties(Hashtable properties);
    }
}
