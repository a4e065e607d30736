package com.ralnerex.util;

/**
 * Byte-array store keyed by string. put reports failure through its return value.
 */
public interface StorageCache {
	
	/**
	 * 
	 * @param key
	 * @param value
	 * @return true if operation was successful, false otherwise
	 */
	public boolean put (String key, byte[] value);
	
	public void remove (String key);

	public byte[] get (String key);

	public Object getFile (String key);
	
	public void clear();
	
	public boolean isValid(String key);
	
	public boolean exists(String key);
}
