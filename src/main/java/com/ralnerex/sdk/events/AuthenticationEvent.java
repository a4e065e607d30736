/*
 * Authentication and session events carrying a Type, optional data passed to Event, an optional
 * error, a boolean flag and an optional Hashtable. Every constructor except the one taking a
 * Hashtable funnels straight into the four-argument one.
 */
package com.ralnerex.sdk.events;

import java.util.Hashtable;

public final class AuthenticationEvent extends Event<AuthenticationEvent.Type> {

  public enum Type {

    AUTHENTICATION_FAILED,
    AUTHENTICATION_SUCCEED,
    PUSH_DESTINATION_DISABLED,
    MERGE_IN_PROGRESS,
    PUSH_FB_PAGE_ACCESS,
    ERROR_FB_TOKEN_REQUEST_ERROR,
    ERROR_FB_TOKEN_REQUEST_ERROR_DENIED,
    ERROR_PHONE_NUMBER_PURGED;

  }

  private final Exception error;
  private final boolean flag;
  /**
   * Not final because only the (type, error, data2) constructor sets it, after chaining to another
   * constructor, and Java forbids assigning a final field in a constructor that calls this(...).
   */
  private Hashtable data2;

  public AuthenticationEvent(final Type type) {
    this(type, null, null, false);
  }

  public AuthenticationEvent(final Type type, final Object data1) {
    this(type, data1, null, false);
  }

  /**
   * Event data stays null here, so the table is reachable only through getData2.
   */
  public AuthenticationEvent(final Type type, final Exception error, final Hashtable data2) {
    this(type, null, error, false);
    this.data2 = data2;
  }

  public AuthenticationEvent(final Type type, final boolean flag) {
    this(type, null, null, flag);
  }

  public AuthenticationEvent(final Type type, final Exception error) {
    this(type, null, error, false);
  }

  public AuthenticationEvent(final Type type, final Object data, final Exception error, final boolean flag) {
    super(type, data);
    this.error = error;
    this.flag = flag;
  }

  public boolean isFlag() {
    return flag;
  }
  
  public Hashtable getData2() {
    return data2;
  }
  
  public String toString() {
    return "AuthenticationEvent: " + getType();
  }

}
