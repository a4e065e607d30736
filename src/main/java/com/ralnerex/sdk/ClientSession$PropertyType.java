package com.ralnerex.sdk;

/**
 * Enumeration containing the valid value types of a ClientSession
 * 
 */
enum ClientSession$PropertyType {
    /** String value */
    STRING,
    /** Boolean value */
    BOOLEAN,
    /** Integer value */
    INTEGER,
    /** Long value */
    LONG,
    /** Float value */
    FLOAT
}
