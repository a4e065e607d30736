package com.ralnerex.sdk.model;

import com.ralnerex.util.RedBlackSet;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A node is a leaf while it has no listener and holds its contacts sorted by the comparator. Once
 * a listener is added, its contacts are handed to that listener for placement among child nodes,
 * and the node's own set stays empty. Equality and hash use the name and the parent chain.
 */
public final class ContactGroupNode {
	
	private Object userData;
	
	private RedBlackSet contacts;
	private final Vector registeredListeners;
	private final String name;

	private ContactOrdering listener;
	private ContactGroupNode parent;
	private RedBlackSet childNodes;
	
	public ContactGroupNode() {
		this(null, new FieldComparator(ContactProperty.DISPLAY_NAME), null);		
	}

	public ContactGroupNode(final String name, final Comparator comparator, final ContactGroupNode parent) {
		this.name = name;
		this.parent =parent;
		this.contacts = new RedBlackSet(comparator);
		this.registeredListeners = new Vector();
	}
	
	/**
		Disposes the object by releasing its reference associations with other 
		objects. This method must be explicitly invoked when this object is no
		longer needed, because a <code>ContactGroup</code> may hold references
		from several listeners.
	
		After invoking this method, this <code>ContactGroup</code> must not be used.
	
		This implementation removes all contacts, clears all listeners, and sets the 
		listener, the user data and the child nodes to <code>null</code>.
	 */
	public final synchronized void clear() {
		contacts.clear();
		registeredListeners.removeAllElements();
		listener = null;
		userData = null;
		childNodes=null;
	}
	
	/**
		Sets the comparator that will be used to sort the contacts in this 
		<code>ContactGroupNode</code>. A comparator can only be set on an empty 
		<code>ContactGroupNode</code> - if contacts are already present, a
		<code>java.lang.IllegalStateException</code> will be thrown.
	
		@param	comparator	The comparator to use
		
		@see	#getComparator
	 */
	public final synchronized void setComparator(final Comparator comparator) {
		// Listeners and children also count as content, so a branch node keeps its comparator
		// until clear().
		if(!contacts.isEmpty() || !registeredListeners.isEmpty() || (childNodes!=null && !childNodes.isEmpty())) {
			throw new IllegalStateException("comparator can only be set when this ContactGroupNode is empty");
		}
		contacts = new RedBlackSet(comparator);
	}
	

	/**
		Returns the parent of this <code>ContactGroupNode</code>. 
	
		@see 	#transferTo(ContactGroupNode)
		@see 	#addListener(ContactOrdering)
	 */
	public final synchronized ContactGroupNode getParent() {
		return parent;
	}

	/**
		Returns all the children of this <code>ContactGroupNode</code>. 
	
		@see 	#getParent
		@see 	#transferTo(ContactGroupNode)
		@see 	#addListener(ContactOrdering)
		@see	#getListener
		@see	#isLeaf
	 */
	public final synchronized Vector getChildren() {
		final Vector children;
		if(childNodes==null) {
			children = new Vector(0);
		}
		else {
			children = new Vector(childNodes.size());
			final Enumeration e = childNodes.elements();
			while(e.hasMoreElements()) {
				children.addElement(e.nextElement());
			}
		}
		return children;
	}
	
	/**
		Returns the contacts this <code>ContactGroupNode</code> contains.

		@see 	#getParent
		@see 	#transferTo(ContactGroupNode)
	 */
	public final synchronized Vector getContacts() {
		final Vector v = new Vector();
		contacts.copyInto(v);
		return v;
	}

	public final synchronized Vector getAllContacts() {
		final Vector v = new Vector();
		collectContacts(v);
		return v;
	}
	public final synchronized int getCount() {
		// For a branch this counts child nodes, not contacts; getAllContacts returns the contacts.
		return isLeaf() ? contacts.size() : childNodes.size();
	} 
	
	/**
	 * collects the contacts of this node and all its descendants into the buffer
	 *
	 */
	private synchronized void collectContacts(final Vector buffer) {
		if(isLeaf()) {
			contacts.copyInto(buffer);
		}
		else {
			final Enumeration e = childNodes.elements();
			while(e.hasMoreElements()) {
				((ContactGroupNode)e.nextElement()).collectContacts(buffer);
			}	
		}
	}

	public final void transferTo(final ContactGroupNode target) {
		// Copies every listener except the first, which is this node's own ordering, onto target,
		// then makes target a child. A leaf has no childNodes and throws NullPointerException
		// here.
		for(int i=1;i<registeredListeners.size();i++) {
			target.addListener((ContactOrdering)registeredListeners.elementAt(i));
		}
		childNodes.add(target);
	}
	
	public final synchronized void addListener(final ContactOrdering element) {
		registeredListeners.addElement(element);
		// The first listener turns this leaf into a branch. refresh runs, every contact is handed
		// to the listener, and only after that is the contact set emptied.
		if(listener==null) {
			listener = element;
			
			childNodes = new RedBlackSet(listener);
			
			this.listener.refresh();
			
			//transfer contacts in this node to the children
			Enumeration e = contacts.elements();
			while(e.hasMoreElements()) {
				listener.process((Contact)e.nextElement(), childNodes, this);
			}
			contacts.clear();
		}
		else {
			// Later listeners are passed down to every existing child, adding one more level of
			// grouping.
			final Enumeration e = childNodes.elements();
			while(e.hasMoreElements()) {
				((ContactGroupNode)e.nextElement()).addListener(element);
			}
		}
	}

	public final synchronized ContactOrdering getListener() {
		return listener;
	}

	public final synchronized Comparator getComparator() {
		return contacts.getComparator();
	}

	/**
		Returns <code>true</code> if this <code>ContactGroupNode</code> is 
		a leaf node, <code>false</code> otherwise.
	 	
		@see	#getChildren
	 */
	private synchronized boolean isLeaf() {
		return listener == null;
	}

	public final synchronized void addContact(final Contact contact) {
		// A contact belongs to at most one leaf, so it is first removed from its previous node.
		if(contact.getGroup()!=null) {
			//remove contact from existing group
			contact.getGroup().removeContactRecursive(contact);
		}

		if(isLeaf()) {
			contacts.add(contact);
			contact.setGroup(this);
		}
		else {
			// Only a leaf records itself through setGroup; a branch leaves placement to its
			// listener.
			listener.process(contact, childNodes, this);
		}
	}

	public final synchronized boolean removeContact(final Contact contact) {
		return removeContactRecursive(contact);
	}
	
	private boolean removeContactRecursive(final Contact contact) {
		// A null contact counts as removed.
		if(contact==null) {
			return true;
		}
		boolean found = false;
		if(isLeaf()) {
			if(found = contacts.remove(contact)) {
				contact.setGroup(null);
			}
		}
		else {
			final Enumeration e = childNodes.elements();
			// Stops at the first child that held the contact.
			while(!found && e.hasMoreElements()) { 
				found = ((ContactGroupNode)e.nextElement()).removeContact(contact);
			}
		}
		return found;
	}

	public final synchronized Vector findContacts(final ContactProperty field, final Object value) {
		final Hashtable bag = new Hashtable(1);
		// Hashtable rejects null keys and values, so a null field or value throws
		// NullPointerException.
		bag.put(field, value);
		return findContactsByProperties(bag);
	}


	/**
	 * @param props -- the values to search by, which is keyed by {@link ContactProperty} fields and must contain non-null values
	 * @return the list of matching {@link Contact}s in the order the nodes hold them.
	 * @throws IllegalArgumentException if <code>props</code> is <code>null</code> or empty
	 */
	private synchronized Vector findContactsByProperties( final Hashtable props) {
		if(props==null || props.isEmpty()) {
			throw new IllegalArgumentException("no properties to find");
		}
		final Vector result = new Vector();
		collectMatches(props,result);
		return result;
	}

	private void collectMatches(final Hashtable props, final Vector buffer) {
		if(isLeaf()) {
			final Enumeration e = contacts.elements();
			
			while(e.hasMoreElements()) {
				final Contact c = (Contact)e.nextElement();
				boolean match = true;
				final Iterator i = props.keySet().iterator();
				//compare all the properties
				while(match && i.hasNext()) {
					final ContactProperty p = (ContactProperty) i.next();
					// Every searched property must equal its value. A contact lacking one of them
					// does not match.
					match &= props.get(p).equals(c.getProperty(p));
				}
				if(match) {
					buffer.addElement(c);
				}
			}
		}
		else {
			final Enumeration e = childNodes.elements();
			while(e.hasMoreElements()) {
				((ContactGroupNode)e.nextElement()).collectMatches(props, buffer);
			}
		}
	}
	
	public final synchronized String toString() {
		return name;
	}

	public final synchronized Object getUserData() {
		return userData;
	}

	public final synchronized void setUserData(final Object data) {
		userData = data;
	}
	
	public final boolean equals(final Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj==null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		
		final ContactGroupNode other = (ContactGroupNode) obj;
		return (name == null ? other.name == null : name.equals(other.name)) &&
			   (parent == null ? other.parent == null : parent.equals(other.parent));
	}

	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		return result;
	}
}
