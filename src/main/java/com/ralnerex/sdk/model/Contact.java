package com.ralnerex.sdk.model;

import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.util.StringUtils;

/**
 * Identity is the USER_ID property. An unset id reads as an empty string, so contacts without one
 * compare equal within the same class.
 */
public class Contact extends ContactBase {

	private Boolean cachedIsNew;
	
	private ContactGroupNode group;

	private LabelPair details;
	

	public Contact(boolean isEnabled) {
		super();
		// SUGGESTED holds the enabled flag that isEnabled reads.
		setProperty( ContactField.SUGGESTED, isEnabled ? Boolean.TRUE : Boolean.FALSE);
	}

	public Contact(final Contact other)
	{
		// Shares group and details with the source; the timer state and the isNew cache start
		// fresh.
		super(other);
		this.group = other.group;
		this.details = other.details;
	}

	public final String getContactId()
	{
		final String userId = getString(ContactField.USER_ID);
		return userId;
	}

	public final boolean isEnabled() {
		return Boolean.TRUE.equals( getProperty( ContactField.SUGGESTED ) );
	}
	
	
	public boolean isPending() {
		return false;
	}
	
	
	public final boolean isFavorite()
	{
		return Boolean.TRUE.equals( getProperty( ContactField.BLOCKED ) );
	}
	
	public final boolean isHidden() {
		return Boolean.TRUE.equals( getProperty( ContactField.MUTED ) );
	}
	
	
	public final boolean isDeleted() {
		return Boolean.TRUE.equals( getProperty( ContactField.FAVORITE ) );
	}
	
	public final boolean isArchived() {
		return Boolean.TRUE.equals( getProperty( ContactField.DELETED ) );
	}
	
	public final boolean isInvited() {
		return Boolean.TRUE.equals( getProperty( ContactField.ACC_DELETED ) );
	}
	
	public final boolean isLinkedAccount() {
		return Boolean.TRUE.equals( getProperty( ContactField.OUT_OF_SYNC ) );
	}
	
	public final boolean isPinned() {
		return Boolean.TRUE.equals( getProperty( ContactField.INVITED ) );
	}
	
	/**
	 * @deprecated - use the specific calls below, {@link #isGroupChat()}, {@link #isRegular()}
	 */
	@Deprecated
	public final boolean isReachable() {
		return !isGroupChat() && isRegular() && (isPinned() || !isAnonymous()) && ( !isSms() || (isSms()  && SmsForwarding.isEnabled() ) );
	}
	
	/**
	 * @return true unless the presence says the contact is connected
	 */
	public final boolean isOffline() {
		return !Boolean.TRUE.equals( getProperty( PresenceField.CONNECTED ) );
	}

	/**
	 * @return true iff not a linked account, not rejected, and neither {@link #isArchived()} nor {@link #isInvited()} 
	 */
	public final boolean isRegular() {
		return !isLinkedAccount() && !Boolean.TRUE.equals( getProperty( ContactField.REJECTED ) ) && !isArchived() && !isInvited();
	}

	/**
	 * Intended for linked accounts which return the nick from the user panel.  By default, use {@link #getString(ContactProperty)} with {@link ContactProperty#DISPLAY_NAME}.
	 * @return <em>getString(ContactProperty.DISPLAY_NAME)</em> for most contact types, <em>getString(ContactProperty.REGISTERED_NAME)</em> for linked account
	 * contact type.
	 */
	public final String getDisplayName() {
		final String dn = getString(ContactProperty.DISPLAY_NAME);
		if(isLinkedAccount()) {
			// Falls back to the display name when the registered name is null or blank.
			final String regName = (String)getProperty(ContactProperty.REGISTERED_NAME);
			return StringUtils.isBlank( regName ) ? dn : regName;
		}
		else {
			return dn;
		}
	}
	

	private long lastUpdateTime;
	private int timeoutSeconds;

	public final synchronized long getRemainingTime()
	{
		if ( lastUpdateTime > 0 )
		{
			// current time
			final long ct = System.currentTimeMillis();
			// This difference is the time elapsed since lastUpdateTime. The result is what remains
			// of the timeout, e.g. a 30 s timeout with 12000 ms elapsed gives 18000.
			final long remainingTime = ct - lastUpdateTime;
			if ( remainingTime < timeoutSeconds * 1000 )
			{
				return ( timeoutSeconds * 1000 ) - remainingTime;
			}
			else {
				// Once the timeout has passed, zeroing lastUpdateTime makes later calls return -1
				// without reading the clock.
				this.lastUpdateTime = 0;
			}
		}
		return -1;
	}

	/**
	 * @param currentUpdateTime - the current update timestamp
	 * @param timeoutSeconds - the timeout value
	 */
	public final synchronized void startTimer( final long currentUpdateTime, final int timeoutSeconds ) {
		this.lastUpdateTime = currentUpdateTime;
		this.timeoutSeconds = timeoutSeconds;
	}

	
	public final void setProperty( final ContactProperty p, final Object value ) {
		// TYPE values are interned so equal strings share one instance
		super.setProperty( p, ContactField.TYPE == p && value != null ? ((String)value).intern() : value );
		if (ContactField.AUTOADD_TIME.equals(p)) {
			// Makes isNew recompute from the new auto-add time.
			cachedIsNew = null; 
		}
	}
	
	/**
	 * @return true iff this contact has been auto-added to the list within the last two days
	 */
	public final boolean isNew() {
		if (cachedIsNew == null) {
			cachedIsNew = Boolean.FALSE;
			final Long autoAddTime = (Long)getProperty(ContactField.AUTOADD_TIME);
			// 172800000 ms is 48 hours. The result is cached, so it only changes after
			// AUTOADD_TIME is set again.
			if (autoAddTime != null && (System.currentTimeMillis() - autoAddTime.longValue()< 172800000L)) {
					cachedIsNew = Boolean.TRUE;
			}
		}
		return cachedIsNew.booleanValue();
	}
	
	public final boolean isServiceAccount() {
		return "SERVICE".equals(getProperty(ContactField.TYPE));
	}

	public final boolean isGroupChat() {
		return "GROUP".equals(getProperty(ContactField.TYPE));
	}
	
	public final boolean isAnonymous() {
		return "ANONYMOUS".equals(getProperty(ContactField.TYPE));
	}

	public final boolean isSms() {
		return "SMS".equals(getProperty(ContactField.TYPE));
	}
	
	public final boolean isDistributionList() {
		return "DISTRIBUTION_LIST".equals(getProperty(ContactField.TYPE));
	}
	
	final ContactGroupNode getGroup() {
		return group;
	}

	/**
	 * Set the ContactGroupNode for this Contact.
	 * Invoked by {@link ContactGroupNode} when this Contact is added to or removed from a node.
	 * @param group -- the ContactGroup to which this Contact belongs
	 */
	final void setGroup(ContactGroupNode group) {
		this.group = group;
	}
	
}
