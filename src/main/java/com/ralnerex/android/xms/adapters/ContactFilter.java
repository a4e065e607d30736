/*
 * Builds the grouped, searchable contact list behind ContactListAdapter and serves counts, items
 * and alphabet sections from the last published result. performFiltering runs on the Filter's
 * worker thread and builds a fresh ContactListFilterState from the requested filter type and the
 * stored search text. publishResults then swaps that state into currentState under the object
 * lock, so readers copy the reference before walking it. applyFilter is the entry point for
 * re-filtering and can first start a contact sync; onRefresh, driven by the RefreshHelper, posts
 * the same call to the main thread. getCount and getItemAt both rely on one position layout:
 * optional group headers, group items and a trailing slot for a cut-off list.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.Filter;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.RefreshCallback;
import com.ralnerex.android.commons.RefreshHelper;
import com.ralnerex.android.xms.ContactCache;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactEntity;
import com.ralnerex.sdk.model.ContactGroupNode;
import com.ralnerex.sdk.model.SuggestedGrouper;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Enumerations;
import com.ralnerex.util.Log2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

class ContactFilter extends Filter implements RefreshCallback {

    private static final String TAG = ContactFilter.class.getSimpleName();

    /**
     * Contact store, obtained by casting the client's network controller; it supplies the contact
     * model, display names, extra contacts and the sync flags.
     */
    private final ContactCache settings;
    private final ContactFilterListener listener;
    private final RefreshHelper commonsNotifier;

    private final String nearbyLabel;
    private final String suggestionLabel;
    private final String secondDegreeLabel;

    /**
     * Current search text, shared between the UI thread and the filtering thread, hence the
     * synchronized accessors.
     */
    private CharSequence constraint;
    /**
     * Result of the last publishResults; its filterType can lag behind the requested filterType
     * until the next run is published.
     */
    private ContactListFilterState currentState;
    private ContactListFilterType filterType;
    /**
     * Never changed in this class, so every state is built with -1.
     */
    private int resultCount;

    protected ContactFilter(XmsControl xms, ContactListFilterType type,
                            ContactFilterListener listener,
                            String nearbyLabel, String suggestionLabel, String secondDegreeLabel) {
        this.filterType = type != null ? type : ContactListFilterType.XMS;
        this.listener = listener;
        this.nearbyLabel = nearbyLabel;
        this.suggestionLabel = suggestionLabel;
        this.secondDegreeLabel = secondDegreeLabel;

        this.resultCount = -1;
        // Initial empty state, so the getters work before the first filtering run.
        this.currentState = new ContactListFilterState(this.filterType, null, resultCount);
        this.commonsNotifier = new RefreshHelper(TAG, this);
        this.settings = (ContactCache) xms.getClient().getNetworkController();
    }

    /**
     * Reports the type of the published result, not the one requested through setFilterType.
     */
    protected final synchronized ContactListFilterType getFilterTypeValue() {
        return currentState.filterType;
    }

    protected final void setFilterType(ContactListFilterType type) {
        if (type == null) {
            throw new IllegalArgumentException("Filter type must be specified");
        }

        // Re-filters only when the type actually changes, and uses soft mode so stale data can
        // trigger a hard refresh.
        if (filterType != type) {
            filterType = type;
            applyFilter(true);
        }
    }

    protected final void notifyChanged() {
        commonsNotifier.recordEvent();
    }

    /**
     * With soft set, a hard refresh happens for SUGGESTIONS with a pending sync or for ALL when
     * contacts need an update; with soft false, the list is only re-filtered.
     */
    protected final void applyFilter(final boolean soft) {
        boolean hardRefresh = false;
        if (soft) {
            hardRefresh = (filterType == ContactListFilterType.SUGGESTIONS && settings.isSyncPending()) ||
                    (filterType == ContactListFilterType.ALL && settings.isContactsUpdateNeeded());
        }

        if (hardRefresh) {
            if (filterType == ContactListFilterType.SUGGESTIONS) {
                // Loads the second-degree suggestions once; the added contacts refilter the list.
                settings.startSync();
            }
            // Zeroing the published counts makes getCount report 0, so the list shows empty until
            // the new result is published.
            synchronized (this) {
                currentState.startIndex = 0;
                currentState.endIndex = 0;
            }
        }

        // Filter.filter cancels pending requests and returns at once; the work runs asynchronously
        // and the listener receives onFilterComplete after publishing.
        filter(getSearchText(), listener);

        // Fires right after the filter is queued, not after its results arrive.
        if (hardRefresh) {
            listener.onFilterDone();
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence filter) {
        // An empty string clears the stored text, while null reuses the stored text.
        if (filter != null) {
            if (filter.length() == 0) {
                filter = null;
            }
            setSearchText(filter);
        } else {
            filter = getSearchText();
        }
        
        // A new state per run keeps the worker thread off the state object the UI is reading.
        final ContactListFilterState state = new ContactListFilterState(filterType, filter, resultCount);
        switch (state.filterType) {
            case ALL:
                // With SMS forwarding enabled, the ALL list shows only model groups; otherwise
                // settings.getContacts() is merged into the first non-suggestion group.
                if (SmsForwarding.isEnabled()) {
                    groupContacts(state, null);
                } else {
                    groupContacts(state, settings.getContacts());
                }
                break;

            case NEARBY:
                final Collection<? extends ContactBase> data = XmsControl.getInstance().
                        getPersistenceStore().getUserLocations();

                Log2.debug(TAG, "userLocationContacts :: " + data);

                // NEARBY ignores reachability and the item cap: every name match is counted in
                // both indexes and placed in a single group.
                List<ContactBase> rows = new ArrayList<ContactBase>();
                for (ContactBase cb : data) {
                    final String name = lowerTrim(settings.resolveDisplayName(cb));
                    boolean accept = state.filterText == null ||
                            (name != null && name.contains(state.filterText));

                    if (accept) {
                        rows.add(cb);
                        state.endIndex++;
                        state.startIndex++;
                    }
                }
                state.groups.add(new ContactGroup(nearbyLabel, rows, rows.size()));
                break;

            case SUGGESTIONS:
                groupContacts(state, null);
                settings.markSuggestionsSeen();
                break;
            case XMS:
                groupContacts(state, null);
                break;
            default:
                break;
        }

        final FilterResults rt = new FilterResults();
        // count mirrors endIndex, the number of contact items kept.
        rt.values = state;
        rt.count = state.endIndex;
        return rt;
    }

    @Override
    protected void publishResults(CharSequence filter, final FilterResults rt) {
        // Called by Filter on the UI thread; the swap uses the same lock as every reader of
        // currentState.
        synchronized (this) {
            currentState = (ContactListFilterState) rt.values;
        }

        listener.onFilterComplete(rt.count);
    }

    /**
     * Adds one ContactGroup per model group that belongs to this filter, keeping the name-matching
     * items, and builds the letter-to-position map for the section indexer. A non-null iterator is
     * merged in sorted order into the first accepted group only.
     */
    private void groupContacts(final ContactListFilterState state, Enumeration<ContactEntity> iterator) {
        final List<ContactGroupNode> groups = settings.getContactModel().getChildren();

        final boolean suggestions = state.filterType == ContactListFilterType.SUGGESTIONS;
        final LinkedHashMap<String, Integer> sectionMap = new LinkedHashMap<String, Integer>();
        final char space = ' ';

        for (ContactGroupNode go : groups) {
            // Once the item cap has been hit, all later groups are skipped.
            if (state.loaded) {
                break;
            }

            final SuggestedGrouper.ContactType type = go.getUserData() instanceof SuggestedGrouper.ContactType ?
                    (SuggestedGrouper.ContactType) go.getUserData() : null;
            final boolean accept = type == SuggestedGrouper.ContactType.SUGGESTION ||
                    type == SuggestedGrouper.ContactType.SECOND_DEGREE_SUGGESTION;

            // suggestion groups belong to the suggestions filter only, all other groups to the other filters
            if (suggestions == accept) {
                List<ContactBase> rows = go.getContacts();

                // merge contacts from other source
                if (iterator != null) {
                    // The merge keeps the group's own order by using its comparator.
                    rows = Enumerations.mergeSorted(Collections.enumeration(rows), iterator, go.getComparator());

                    // merged into the first matching group only
                    iterator = null;
                }

                final List<ContactBase> section = new ArrayList<ContactBase>();

                int index = 0;
                char num = space;

                // The first row's initial is registered at index 0 even when no row later matches
                // the search text.
                if (!rows.isEmpty()) {
                    num = firstLetterOf(rows.get(0));
                    final String txt = Character.toString(num);
                    sectionMap.put(txt, index++);
                }

                int count = 0;
                for (ContactBase cb : rows) {
                    final String name = lowerTrim(settings.resolveDisplayName(cb));
                    // Display names are lowercased and accent-stripped by lowerTrim before the
                    // substring test.
                    boolean accept2 = state.filterText == null ||
                            (name != null && name.contains(state.filterText));

                    if (accept2) {
                        // Contacts must be reachable, while other ContactBase rows, such as merged
                        // entries, pass. startIndex counts every matching reachable Contact,
                        // including those past the cap, so getStateCount gives the full match
                        // count.
                        if (cb instanceof Contact) {
                            accept2 = ((Contact) cb).isReachable();
                            if (accept2) {
                                state.startIndex++;
                            }
                        }

                        if (accept2) {
                            if (state.groupId >= 0 && section.size() >= state.groupId) {
                                // limits the number of contact items collected by this filter loop
                                state.loaded = true;
                            }

                            // count keeps growing past the cap, so a group's count can exceed its
                            // kept items. With groupId 2 and three matches, section keeps two
                            // items, count is 3 and loaded becomes true.
                            count++;
                            if (!state.loaded) {
                                state.endIndex++;
                                section.add(cb);

                                final char c2 = firstLetterOf(cb);
                                // A new section starts whenever the initial letter changes.
                                // LinkedHashMap keeps first-insertion order, so a letter repeated
                                // by a later group only overwrites its position.
                                if (c2 != num) {
                                    sectionMap.put(Character.toString(c2), index);
                                    num = c2;
                                }

                                index++;
                            }
                        }
                    }
                }

                String txt;
                // Groups from a SuggestedGrouper get a localized label by type, falling back to
                // the nearby label; other groups use the text of their user data.
                if (go.getParent().getListener() instanceof SuggestedGrouper) {
                    switch (type) {
                        case SUGGESTION:
                            txt = suggestionLabel;
                            break;
                        case SECOND_DEGREE_SUGGESTION:
                            txt = secondDegreeLabel;
                            break;
                        default:
                            txt = nearbyLabel;
                            break;
                    }
                } else {
                    txt = go.getUserData().toString();
                }

                final ContactGroup group = new ContactGroup(txt, section, count);
                state.groups.add(group);
            }

            // Rewritten after every group the loop reaches, so the arrays cover all sections
            // collected so far.
            state.rawItems = sectionMap.keySet().toArray();
            state.sortedIds = sectionMap.values().toArray(new Integer[]{});
        }
    }

    /**
     * Returns the uppercased first character of the display name, or a space when there is none.
     */
    private char firstLetterOf(final ContactBase cb) {
        char num = ' ';

        final String chunk = settings.resolveDisplayName(cb);
        if (chunk != null && chunk.length() > 0) {
            num = Character.toUpperCase(chunk.charAt(0));
        }

        return num;
    }

    private synchronized boolean isSuggestionsFilter() {
        return currentState.filterType == ContactListFilterType.SUGGESTIONS;
    }

    protected final int getCount() {
        final ContactListFilterState st;
        synchronized (this) {
            st = currentState;
        }

        int rt = 0;
        // An empty result reports zero even for suggestions, which hides the group headers.
        if (st.endIndex != 0) {
            rt = st.endIndex;

            // in the suggestions list the group headers are list items too
            if (isSuggestionsFilter()) {
                rt += st.groups.size();
            }

            // A cut-off list gets one extra trailing position, which getItemAt returns as null.
            if (st.loaded) {
                rt++;
            }
        }

        return rt;
    }

    /**
     * Number of matching reachable contacts from the last run, counted even beyond the item cap.
     */
    protected final synchronized int getStateCount() {
        return currentState.startIndex;
    }

    protected final Object getItemAt(int index) {
        final ContactListFilterState st;
        synchronized (this) {
            st = currentState;
        }

        // the extra last position of a cut-off list holds no item
        if (st.loaded && index == getCount() - 1) {
            return null;
        }

        Object rt = null;
        int current = 0;
        // In the suggestions list each group takes one header position before its items. Example:
        // group sizes 2 and 3 give header 0, items 1 to 2, header 3 and items 4 to 6, so index 3
        // returns the second group.
        for (ContactGroup g : st.groups) {
            final Object go = g;
            if (isSuggestionsFilter()) {
                if (current++ == index) {
                    rt = go;
                    break;
                }
            }

            if (g.getSize() + current > index) {
                rt = g.getItems().get(index - current);
                break;
            } else {
                current += g.getSize();
            }
        }

        // Null when index lies past all groups.
        return rt;
    }

    // region SectionIndexer helper methods

    protected final synchronized Object[] getSections() {
        return currentState.rawItems;
    }

    /**
     * Clamps the section into range, so out-of-range requests get the start of the first or last
     * section.
     */
    protected final synchronized int getSectionStart(int section) {
        if (section < 0) {
            section = 0;
        } else if (section >= currentState.sortedIds.length) {
            section = currentState.sortedIds.length - 1;
        }

        return currentState.sortedIds[section];
    }

    protected final int getSectionIndex(int position) {
        final ContactListFilterState state;
        synchronized (this) {
            state = currentState;
        }

        int rt = 0;
        // Returns the section before the first start greater than position. Example: starts 0, 2,
        // 5 and position 3 give 1; position 7 passes all starts and gives the last section; a
        // position below the first start gives -1.
        for (int i = 0; i < state.sortedIds.length; i++) {
            if (state.sortedIds[i] > position) {
                rt = i - 1;
                return rt;
            }
        }

        rt = state.rawItems.length - 1;
        return rt;
    }

    // endregion

    // region Refresh callback

    @Override
    public final void onRefresh() {
        // RefreshHelper's callback; the re-filter is posted to the main thread as a soft
        // applyFilter.
        final Runnable runnable = new FilterRunnable(this);
        AndroidUtils.postOnMainThread(runnable);
    }

    protected final void notifyCommonsChanged() {
        commonsNotifier.stop();
    }

    // endregion

    static String lowerTrim(final String value) {
        // Lowercases and strips accents; null stays null.
        return value == null ? null : ByteUtils.stripAccents(value.toLowerCase());
    }

    public final synchronized String getSearchText() {
        return constraint != null ? constraint.toString() : null;
    }

    public final synchronized void setSearchText(CharSequence constraint) {
        this.constraint = constraint;
    }
}
