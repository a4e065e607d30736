/*
 * Shows one contact's profile as a list fragment: a header with avatar, name, subtitle and action
 * buttons, with mutual friends listed below it for suggested contacts. onCreate reads the contact
 * id and type from the arguments. onResume registers with the contact control, the picture manager
 * and the event bus, reloads the contact, starts a one-time background task for the menu, redraws
 * the header and shows or requests the large picture; onPause undoes all three registrations.
 * Contact events and picture callbacks write shared state such as the volatile contact field, then
 * pass UI work to runnables through postToUi. The retained instance keeps the profile image and
 * sync future across configuration changes.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.cobranding.ActivationFlag;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.xms.ContactCache;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.ContactAdapter;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.ShortcutInstaller;
import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.android.xms.ui.base.AsyncTaskWithSpinnerActivity;
import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment;
import com.ralnerex.android.xms.ui.dialog.DialogResultListener;
import com.ralnerex.android.xms.ui.view.AvatarImageView;
import com.ralnerex.sdk.PhoneType;
import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactEntity;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.ExtendedContactProperty;
import com.ralnerex.sdk.model.ForwardedContact;
import com.ralnerex.sdk.model.PresenceField;
import com.ralnerex.sdk.model.PresenceUtil;
import com.ralnerex.sdk.model.SuggestedContact;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Fragment for displaying contact profile information including the contact's
 * status message and an optional image.
 */
public class ContactProfileFragment extends SherlockListFragment
  implements View.OnClickListener, ImageCacheListener, DialogResultListener, ContactEventListener {
  /**
   * Tag used for the debug log written when the cobranding activation event arrives.
   */
  public static final String TAG = ContactProfileFragment.class.getSimpleName();

  /**
   * Source of contact data and of the actions from the buttons and the menu; this fragment adds
   * itself as a listener while resumed.
   */
  private final ContactControl contactControl;
  /**
   * Holds the "large" and "small" profile pictures by contact id and calls back through
   * ImageCacheListener while this fragment is enqueued.
   */
  private final ProfilePictureManager pictureManager;
  /**
   * Avatar size in pixels, read in onCreate; showProfileImage stretches any picture smaller than
   * this in both dimensions.
   */
  private int thumbnailSize;

  /**
   * Identifier of the contact to display the profile for.
   */
  String contactId;
  /**
   * Class passed as the "ContactType" argument; it picks the lookup in loadContact and gates
   * picture loading, the sync task and isSms.
   */
  private Class<? extends com.ralnerex.sdk.model.ContactBase> contactType;
  /**
   * Volatile because onEvent replaces it from the listener callback while UI code reads it.
   */
  volatile com.ralnerex.sdk.model.ContactBase contact;

  ProgressBar progressBar;
  AvatarImageView avatar;
  View avatarFrame;
  private TextView nameView;
  private TextView subtitleView;
  private TextView chatButton;
  private TextView addButtonView;
  private TextView rejectButton;
  private View openChatView;
  private TextView blockButton;
  private TextView deleteButton;
  private View actionsContainer;
  private View membersContainer;
  /**
   * Holds the mutual friends of a suggested contact; updateUi clears and refills it on every
   * refresh.
   */
  private ArrayAdapter<com.ralnerex.sdk.model.Contact> contactAdapter;

  /**
   * Set only by updatePlaceholder and passed to the avatar by loadProfilePicture; it is null
   * unless the contact is SMS and cobranding is enabled.
   */
  private Drawable placeholderDrawable;
  /**
   * Last bitmap shown; when non-null, onResume shows it again instead of starting a new fetch.
   */
  Bitmap profileImage;

  /**
   * Submitted at most once, on the first resume of a non-entity profile, because it is never
   * reset; its Boolean result decides whether the export menu item is shown.
   */
  private Future<Boolean> syncFuture;

  @Override
  public final void onEvent(final ContactEvent contactEvent) {
    // Any event that is not a ContactEvent fails the cast. Contact data matches by id and String
    // data by equality. Null data is treated as applying to every profile. Any other data type is
    // ignored.
    boolean applicable = false;
    // Read once so the same type reaches the UI runnable even if the event is handled later.
    final ContactEvent.Type eventType = contactEvent.getType();

    if (contactEvent.getData() instanceof com.ralnerex.sdk.model.Contact) {
      // check if we're interested in the changes of this specific contact
      applicable = ((com.ralnerex.sdk.model.Contact) contactEvent.getData()).getContactId().equals(contactId);
    } else if (contactEvent.getData() instanceof String) {
      // For example, data "abc" with contactId "abc" matches, while a differing id is ignored.
      applicable = ((String) contactEvent.getData()).equals(contactId);
    } else if (contactEvent.getData() == null) {
      applicable = true;
    }

    if (applicable) {
      // an event happened that we're interested in
      if (contactEvent.getData() instanceof com.ralnerex.sdk.model.Contact) {
        // we can use the contact from the event
        contact = (com.ralnerex.sdk.model.Contact) contactEvent.getData();
      }

      // let's make sure we run UI-related stuff on the UI thread
      postToUi(new ContactProfileEventRunnable(this, eventType));
    }
  }

  /**
   * Lets callers supply the collaborators directly; the no-argument constructor below passes the
   * app-wide ones.
   */
  protected ContactProfileFragment(final ContactControl theContactControl, final ProfilePictureManager theProfilePictureManager) {
    this.contactControl = theContactControl;
    this.pictureManager = theProfilePictureManager;
  }

  public ContactProfileFragment() {
    // Android recreates fragments through the public no-argument constructor, so the collaborators
    // come from the XmsControl singleton here.
    this(XmsControl.getInstance().getClient().getNetworkController(), XmsControl.getInstance().getDataManager());
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.thumbnailSize = getResources().getDimensionPixelSize(R.dimen.dimen_avatar_width_height);
    // The retained instance keeps contact, profileImage and syncFuture when the activity is
    // recreated, so only the views are built again.
    setRetainInstance(true);
    contactAdapter = new ContactAdapter(getActivity(), contactControl, pictureManager);
    // getArguments must not be null; a missing "CONTACT_ID" leaves contactId null, and id
    // comparisons then never match.
    this.contactId = getArguments().getString("CONTACT_ID");
    // Unchecked cast of the serialized class; a non-Class value throws ClassCastException here.
    this.contactType = (Class<? extends com.ralnerex.sdk.model.ContactBase>) getArguments().getSerializable("ContactType");
  }

  /**
   * Entity profiles are read from the cache only, with no update request; other types come from
   * the control, with a parcelable fallback for forwarded contacts.
   */
  protected final void loadContact() {
    if (com.ralnerex.sdk.model.ContactEntity.class.equals(contactType)) {
      // Needs contactControl to be a ContactCache, otherwise the cast throws.
      contact = ((ContactCache) contactControl).getContact2(contactId);
    } else {
      contact = contactControl.getContact(contactId);
      if (contact == null && ForwardedContact.class.equals(contactType)) {
        // fall back to the forwarded contact passed in the arguments
        contact = (com.ralnerex.sdk.model.ContactBase) getArguments().getParcelable("ContactObject");
      }
      // An update is requested only for a reachable, non-enabled, non-suggested contact that is
      // not a distribution list and whose capabilities are missing or 0L; for example 0L triggers
      // it and 32L does not. isReachable is false for a null contact, so getProperty is never
      // called on null.
      final boolean isDistributionList = isDistributionList();
      final boolean isEnabled = isEnabled();
      final boolean isSuggested = contact instanceof SuggestedContact;
      if (isReachable() && !isDistributionList && !isEnabled && !isSuggested && (contact.getProperty(PresenceField.CAPABILITIES) == null
                                                                                 || (contact.getProperty(PresenceField.CAPABILITIES) != null && ((Long) contact
        .getProperty(PresenceField.CAPABILITIES)) == 0l))) {
        // need to request update if capabilities are not set for this contact
        contactControl.requestContactUpdate((Contact) contact);
      }
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Nothing is written to the bundle.
    super.onSaveInstanceState(outState);

    // the profile image is kept by the retained instance, so a recreated view can show it without
    // fetching it again
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // The layout root must be a ListView, since the cast fails otherwise.
    final ListView listView = (ListView) inflater.inflate(R.layout.ac_contact_profile, container, false);
    final View headerView = inflater.inflate(R.layout.list_row_profile_core, null);

    progressBar = (ProgressBar) headerView.findViewById(R.id.progress);
    avatar = (AvatarImageView) headerView.findViewById(R.id.avatar);
    avatarFrame = headerView.findViewById(R.id.avatar_border);

    nameView = (TextView) headerView.findViewById(R.id.name);
    subtitleView = (TextView) headerView.findViewById(R.id.status_message);

    chatButton = (TextView) headerView.findViewById(R.id.btn_chat);
    addButtonView = (TextView) headerView.findViewById(R.id.btn_add);
    rejectButton = (TextView) headerView.findViewById(R.id.btn_reject);
    openChatView = headerView.findViewById(R.id.open_chat);
    blockButton = (TextView) headerView.findViewById(R.id.btn_block);
    deleteButton = (TextView) headerView.findViewById(R.id.btn_delete);
    actionsContainer = headerView.findViewById(R.id.actions_container);
    membersContainer = headerView.findViewById(R.id.members_container);

    chatButton.setOnClickListener(this);
    addButtonView.setOnClickListener(this);
    rejectButton.setOnClickListener(this);
    openChatView.setOnClickListener(this);
    blockButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);

    // The header is added before the adapter is set, as older ListView versions require.
    listView.addHeaderView(headerView);
    setListAdapter(contactAdapter);

    return listView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Paired with removeListener in onPause, so events only arrive while the fragment is resumed.
    contactControl.addListener(this);
    // listen for the large profile picture
    pictureManager.enqueuePicture(this, "large");

    // get the latest contact info
    loadContact();

    // prepare data for the menu
    if (!com.ralnerex.sdk.model.ContactEntity.class.equals(contactType)) {
      // The null check means a later resume reuses the retained future instead of starting another
      // task.
      if (syncFuture == null) {
        syncFuture = TaskExecutor.getInstance().submit(new ContactProfileBlockCallable(this));
      }
    }
    // From here on the menu is built, and onPrepareOptionsMenu reads the contact loaded above.
    setHasOptionsMenu(true);
    updateUi();

    // Three cases: a regular contact gets a background fetch; a null contact, an entity or an SMS
    // contact has its cached picture cleared; a service account or distribution list gets neither.
    // All three then show whatever picture is cached.
    if (profileImage == null) {
      // we don't have the profile image, so let's give it a try
      if (contact != null
          && !com.ralnerex.sdk.model.ContactEntity.class.equals(contactType)
          && !isServiceAccount()
          && !isDistributionList()
          && !isSms()) {
        // load image
        TaskExecutor.getInstance().submit(new ContactProfilePictureRunnable(this));
      } else if (contact == null
                 || com.ralnerex.sdk.model.ContactEntity.class.equals(contactType)
                 || isSms()) {
        // The id comes from the arguments, so it is still set when the contact itself is null.
        pictureManager.clearPicture(contactId);
      }
      // hide or show sms placeholder drawable
      updatePlaceholder(SmsForwarding.isEnabled());
      // show the cached picture or the progress indicator
      loadProfilePicture();
    } else {
      // display the picture we already have
      if (!isServiceAccount() && !isDistributionList()) {
        // attach onClick listener allowing to zoom the picture
        setPictureClickListener();
      }
      // The retained bitmap from an earlier resume is shown without asking the picture manager.
      showProfileImage(profileImage);
    }

    // Registered last and unregistered in onPause, so the activation event arrives only after the
    // views and contact are ready.
    BusProvider.getBus().register(this);
  }

  @Override
  public void onPause() {
    // Undoes the three registrations made in onResume, so no callback reaches the paused fragment.
    this.contactControl.removeListener(this);
    pictureManager.removePicture(this, "large");
    // unregister from the cobranding resources bus
    BusProvider.getBus().unregister(this);

    super.onPause();
  }

  @Override
  public void onClick(final View v) {
    // Dispatches on the id of the tapped header view; ids not listed are ignored.
    switch (v.getId()) {
      case R.id.btn_chat: {
        ActivityHelper.openChatWithFlag(getActivity(), contactId, false);
        break;
      }

      case R.id.btn_block:
        // Disabled to stop repeated taps; updateUi sets the enabled state again on the next
        // refresh.
        v.setEnabled(false);
        // isFavorite selects unblock, which matches updateUi showing the unblock label for a
        // favorite that is not archived.
        if (((com.ralnerex.sdk.model.Contact) contact).isFavorite()) {
          contactControl.unblockContact2(contactId);
        } else {
          contactControl.blockContact2(contactId);
        }
        break;
      case R.id.btn_delete:
        // Disabled until a contact event makes updateUi recompute its state.
        v.setEnabled(false);
        contactControl.deleteContact2(contactId);
        break;
      // Adding is recorded with flag true. updateUi keeps add and reject disabled while any flag
      // is stored for the id, so they stay off after refreshes.
      case R.id.btn_add: {
        // disable action
        v.setEnabled(false);
        rejectButton.setEnabled(false);
        rejectButton
          .setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_contact_profile_save_disabled), null, null);
        // remember that the contact was added
        XmsControl.getInstance().getAddressBookHelper().putContactFlag(contact.getContactId(), true);
        // Fetches the contact details without more user interaction.
        contactControl.fetchContactQuietly(contactId);
        break;
      }
      case R.id.btn_reject: {
        // Shadows the field and uses the loaded contact's own id.
        final String contactId = contact.getContactId();

        // The dialog reports back through onDialogResult; the listener tag is this fragment's tag,
        // and the id travels in the extras.
        AlertDialogFragment.Builder dialogBuilder = new AlertDialogFragment.Builder();

        // build the dialog text
        final String message = getString(R.string.dlg_reject_text,
          XmsControl.initialize(getActivity()).getClient().getNetworkController().getDisplayName(contactId));

        // build the dialog
        dialogBuilder
          .setTitle(R.string.dlg_reject_title)
          .setMessage(message)
          .setIcon(android.R.drawable.ic_dialog_info)
          .setPositiveButton(R.string.OK)
          .setNegativeButton(R.string.Cancel)
          .setCancelable(true)
          .setListenerTag(getTag());

        // add CONTACT_ID as parameter
        final Bundle arguments = new Bundle();
        // The id goes into the extras because onDialogResult reads it from the returned arguments,
        // not from the field.
        arguments.putString("CONTACT_ID", contactId);
        dialogBuilder.setExtras(arguments);

        final AlertDialogFragment dialog = dialogBuilder.build();
        // Shown with a fixed tag on the fragment manager.
        dialog.show(getFragmentManager(), "DIALOG_CONTACT_REJECT");
        break;
      }
      case R.id.open_chat: {
        // Used when the header actions are hidden; opens the contact through the anonymous path.
        ActivityHelper.openAnonymousContact(getActivity(), contactId);
        break;
      }
      default:
        break;
    }
  }

  @Override
  public final void onDialogResult(final AlertDialogFragment fragment, final int which, final Bundle arguments) {
    // Read from the dialog extras put there in onClick.
    final String contactId = arguments.getString("CONTACT_ID");
    switch (which) {
      // "OK" button
      case DialogInterface.BUTTON_POSITIVE: {
        // disable buttons
        rejectButton.setEnabled(false);
        rejectButton
          .setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_contact_profile_save_disabled), null, null);
        // Flag false is still a stored flag, so updateUi keeps add and reject disabled from now
        // on.
        addButtonView.setEnabled(false);
        // remember that the contact was rejected
        XmsControl.initialize(getActivity()).getAddressBookHelper().putContactFlag(contactId, false);
        // The reject request goes out only after the flag is stored and both buttons are disabled.
        XmsControl.initialize(getActivity()).getClient().getNetworkController().rejectContact(contactId);
        break;
      }

      // "cancel" button
      case DialogInterface.BUTTON_NEGATIVE: {
        // Cancel enables both buttons again, and no flag is stored.
        rejectButton.setEnabled(true);
        addButtonView.setEnabled(true);
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.profile_options_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handled ids return true; any other id goes to the superclass.
    boolean consumed = true;
    switch (item.getItemId()) {
      case R.id.actions_favorite: {
        // The sent value is the negation of isDeleted, which matches onPrepareOptionsMenu: a
        // contact with isDeleted true shows "remove favorite", so the item sends false.
        final boolean isChecked = !((com.ralnerex.sdk.model.Contact) contact).isDeleted();
        ChatHelper.logFavoriteChange((com.ralnerex.sdk.model.Contact) contact, "Chat Screen", isChecked);
        XmsControl.getInstance().getClient().getNetworkController().markAsFavorite2((com.ralnerex.sdk.model.Contact) contact, isChecked);
        break;
      }
      case R.id.create_group_from_contact: {
        final List<String> selectedList = new ArrayList<String>();
        selectedList.add(contactId);
        // Opens contact selection with only this contact preselected, request code 1.
        ActivityHelper.openContactSelectionForResult(getActivity(), new HashSet<String>(selectedList), 1, "From contact profile screen");
        break;
      }
      case R.id.actions_install_shortcut: {
        new ShortcutInstaller().installShortcut((com.ralnerex.sdk.model.Contact) contact, this.getActivity().getApplicationContext(), XmsControl.getInstance()
          .getDataManager(), FlurryLogger.getInstance());
        break;
      }
      case R.id.actions_export_conversation: {
        // Export needs a spinner-capable host activity; with any other host the item does nothing.
        if (getActivity() instanceof AsyncTaskWithSpinnerActivity) {
          AsyncTaskWithSpinnerActivity spinner = (AsyncTaskWithSpinnerActivity) getActivity();
          XmsControl.getInstance().exportConversation(spinner, contact.getContactId(), 1);
        }
        break;
      }
      default:
        consumed = super.onOptionsItemSelected(item);
        break;
    }
    return consumed;
  }

  /**
   * Never blocks: get is called only after isDone. It returns the task's result only for a
   * non-null contact that is neither enabled nor pending; interruption or a task failure gives
   * false.
   */
  private boolean isSyncDone(com.ralnerex.sdk.model.Contact contact) {
    boolean ret = false;
    try {
      if (syncFuture.isDone()) {
        if (contact != null && !contact.isEnabled() && !contact.isPending()) {
          ret = syncFuture.get();
        }
      }
    } catch (InterruptedException e) {
      ret = false;
    } catch (ExecutionException e) {
      ret = false;
    }
    return ret;
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    final MenuItem favoriteItem = menu.findItem(R.id.actions_favorite);
    final MenuItem createGroupFromContactItem = menu.findItem(R.id.create_group_from_contact);
    final MenuItem exportConversationItem = menu.findItem(R.id.actions_export_conversation);
    final MenuItem installShortcutItem = menu.findItem(R.id.actions_install_shortcut);
    // A non-Contact or an archived contact hides favorite, group creation and shortcut; the export
    // item is handled separately below.
    if (!(contact instanceof Contact) || ((Contact) contact).isArchived()) {
      // hide favorites
      favoriteItem.setVisible(false);
      createGroupFromContactItem.setVisible(false);
      installShortcutItem.setVisible(false);
    } else {
      final Contact source = (Contact) contact;
      // Enabled or pending contacts count as unknown and lose favorite, shortcut and group
      // creation.
      final boolean isUnknownContact = source.isEnabled() || source.isPending();

      if (source.isArchived() || source.isFavorite()) {
        favoriteItem.setVisible(false);
      } else {
        favoriteItem.setVisible(true);
        // isDeleted selects the "remove favorite" state here.
        if (source.isDeleted()) {
          favoriteItem.setChecked(true);
          favoriteItem.setIcon(R.drawable.ic_actionbar_favorite_on);
          favoriteItem.setTitle(R.string.actions_remove_favorite);
          // show remove from favorite now
        } else if (isUnknownContact) {
          // hide favorites
          favoriteItem.setVisible(false);
        } else {
          // show add to favorite now
          favoriteItem.setChecked(false);
          favoriteItem.setIcon(R.drawable.ic_actionbar_favorite_off);
          favoriteItem.setTitle(R.string.actions_add_favorite);
        }
      }

      // Shortcut is offered only for a known contact that is not a favorite.
      installShortcutItem.setVisible(!isUnknownContact && !source.isFavorite());

      if (source.isDistributionList() || isUnknownContact) {
        createGroupFromContactItem.setVisible(false);
      } else {
        // Group creation is shown only for a reachable, plain chat contact. It is enabled only
        // when capabilities are non-zero and PresenceUtil reports the 32L capability; null or zero
        // capabilities leave it disabled.
        if (source.isReachable() && !source.isFavorite() && !source.isServiceAccount() && !source.isEnabled() && !source.isSms()) {
          createGroupFromContactItem.setVisible(true);
          if (source.getProperty(PresenceField.CAPABILITIES) != null && (Long) source.getProperty(PresenceField.CAPABILITIES) != 0) {
            createGroupFromContactItem.setEnabled(PresenceUtil.hasCapability(source, 32L));
          } else {
            createGroupFromContactItem.setEnabled(false);
          }
        } else {
          createGroupFromContactItem.setVisible(false);
        }
      }
    }

    if (contact instanceof Contact) {
      // Left at the menu's default when the contact is not a Contact.
      exportConversationItem.setVisible(isSyncDone((Contact) contact));
    }

    // the save on phone item is always hidden
    final MenuItem save_on_phone = menu.findItem(R.id.save_on_phone);
    // Hidden on every prepare, whatever the contact.
    save_on_phone.setVisible(false);
  }

  /**
   * Updates the user interface based on the contact.
   */
  final void updateUi() {
    // get the contact name from various places until one returns a non-null value
    String displayName = contactControl.getDisplayName(contactId);
    // Falls back in order: the control's display name, then the anonymous string when there is no
    // contact, then the contact's DISPLAY_NAME property, which can itself be null.
    if (TextUtils.isEmpty(displayName)) {
      if (contact == null) {
        displayName = getString(R.string.generic_anonymous);
      } else {
        displayName = contact.getString(ContactProperty.DISPLAY_NAME);
      }
    }
    nameView.setText(displayName);

    // update the user interface status TextView
    String statusMessage = contact == null ? "" : (String) contact.getProperty(ContactField.PHONE_NUMBER);
    // An empty phone number becomes null. Entities then use their first MOBILE number, for example
    // "Mobile: " followed by the value; other types keep null.
    if (TextUtils.isEmpty(statusMessage)) {
      statusMessage = null;
      if (contact instanceof ContactEntity) {
        // fall back to the mobile number of the entity
        Vector<TypedValue2> phoneNumbers = (Vector<TypedValue2>) contact.getProperty(ExtendedContactProperty.PHONE_NUMBERS);
        if (phoneNumbers != null) {
          for (TypedValue2 phoneNumber : phoneNumbers) {
            if (phoneNumber.getType() == PhoneType.MOBILE) {
              statusMessage = getString(R.string.mobile) + ": " + phoneNumber.getValue();
              break;
            }
          }
        }
      }
    }
    subtitleView.setText(statusMessage);

    final boolean isServiceAccount = isServiceAccount();
    final boolean isDistributionList = isDistributionList();
    final boolean isEnabled = isEnabled();
    final boolean isSuggested = contact instanceof SuggestedContact;

    // Entity profiles and anonymous contacts are closed: only the open-chat view is offered.
    final boolean isClosed =
      com.ralnerex.sdk.model.ContactEntity.class.equals(contactType) || (contact instanceof Contact && ((Contact) contact).isAnonymous());
    final boolean shouldHideActions =
      isClosed || (isSms() && !SmsForwarding.isEnabled());

    final boolean isEnabledOrHasEnabledContact = isReachable();

    // This branch leaves actionsContainer's visibility unchanged.
    if (shouldHideActions) {
      chatButton.setVisibility(View.GONE);
      blockButton.setVisibility(View.GONE);
      rejectButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      addButtonView.setVisibility(View.GONE);
      openChatView.setVisibility(View.VISIBLE);
    } else {
      // Suggested contacts swap chat and block for reject, and hide the action container, showing
      // add instead.
      chatButton.setVisibility(isSuggested ? View.GONE : View.VISIBLE);
      blockButton.setVisibility(isSuggested ? View.GONE : View.VISIBLE);
      rejectButton.setVisibility(isSuggested ? View.VISIBLE : View.GONE);
      // Delete appears only for a reachable contact that is neither enabled nor suggested.
      deleteButton.setVisibility(isEnabledOrHasEnabledContact && !isEnabled && !isSuggested ? View.VISIBLE : View.GONE);
      addButtonView.setVisibility((!isEnabledOrHasEnabledContact && !shouldHideActions) || isEnabled || isSuggested ? View.VISIBLE : View.GONE);
      openChatView.setVisibility(View.GONE);
      actionsContainer.setVisibility(isSuggested ? View.GONE : View.VISIBLE);
    }

    subtitleView.setVisibility(!isServiceAccount && !StringUtils.isBlank(statusMessage) ? View.VISIBLE : View.GONE);

    // Enabled states are computed apart from visibility, and add and reject also need no flag
    // stored for this id by onClick or onDialogResult.
    chatButton.setEnabled(isEnabledOrHasEnabledContact && !isDistributionList && !isEnabled && !isSuggested);
    blockButton.setEnabled(isEnabledOrHasEnabledContact && !isServiceAccount && !isDistributionList && !isSuggested);
    deleteButton.setEnabled(isEnabledOrHasEnabledContact && !isServiceAccount && !isEnabled && !isSuggested);
    addButtonView.setEnabled((!isServiceAccount && !isEnabledOrHasEnabledContact && !shouldHideActions || isEnabled || isSuggested)
                             && XmsControl.getInstance().getAddressBookHelper().getContactFlag(contactId) == null);

    rejectButton.setEnabled(isSuggested && XmsControl.getInstance().getAddressBookHelper().getContactFlag(contactId) == null);

    final boolean isFavorite = (contact instanceof Contact) && (((Contact) contact).isFavorite());
    final boolean isArchived = (contact instanceof Contact) && (((Contact) contact).isArchived());
    // The label reads unblock only for a favorite that is not archived.
    blockButton.setText(!isArchived && isFavorite ? R.string.actions_unblock_contact : R.string.actions_block_contact);
    // The disabled icon wins over the favorite state, so a disabled button never shows the
    // selected icon.
    blockButton
      .setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
        !(blockButton.isEnabled()) ? R.drawable.ic_button_block_disabled : isFavorite ? R.drawable.ic_button_contact_profile_block_selected
                                                                                      : R.drawable.ic_button_contact_profile_block), null, null);
    chatButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
      chatButton.isEnabled() ? R.drawable.ic_button_chat : R.drawable.ic_button_chat_disabled), null, null);

    // show/hide mutual friends list
    contactAdapter.clear();
    // The adapter was cleared above, so repeated refreshes do not duplicate mutual friends; each
    // friend id is looked up through the control.
    if (isSuggested) {
      membersContainer.setVisibility(View.VISIBLE);
      SuggestedContact sc = (SuggestedContact) contact;
      ContactControl cc = contactControl;
      Iterator<String> iter = sc.getMutualFriends().iterator();
      while (iter.hasNext()) {
        contactAdapter.add(cc.getContact(iter.next()));
      }
    } else {
      membersContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Like the three helpers below, it returns false for a null or non-Contact value, so callers
   * need no null check.
   */
  private boolean isReachable() {
    return contact instanceof com.ralnerex.sdk.model.Contact && ((com.ralnerex.sdk.model.Contact) contact).isReachable();
  }

  private boolean isEnabled() {
    return contact instanceof com.ralnerex.sdk.model.Contact && ((com.ralnerex.sdk.model.Contact) contact).isEnabled();
  }

  private boolean isServiceAccount() {
    return contact instanceof com.ralnerex.sdk.model.Contact && ((com.ralnerex.sdk.model.Contact) contact).isServiceAccount();
  }

  private boolean isDistributionList() {
    return contact instanceof com.ralnerex.sdk.model.Contact && ((com.ralnerex.sdk.model.Contact) contact).isDistributionList();
  }

  /**
   * Types with no fetch of their own read whatever "large" picture is cached and copy it to the
   * "small" slot. Regular contacts read it only when hasPicture says it exists, and use the
   * pp_large resource when it is the default picture. When no picture is found, the progress bar
   * is shown.
   */
  final void loadProfilePicture() {
    Bitmap picture = null;
    boolean defaultImageAvatar = false;

    if (contact == null
        || com.ralnerex.sdk.model.ContactEntity.class.equals(contactType)
        || isServiceAccount()
        || isDistributionList()
        || isSms()) {
      picture = pictureManager.getPicture(contactId, "large");
      if (picture != null) {
        pictureManager.storePicture(contactId, "small", picture);
      }
    } else {
      if (pictureManager.hasPicture(contactId, "large")) {
        defaultImageAvatar = ProfilePictureManager.isDefaultPicture(contactId);
        picture = pictureManager.getPicture(contactId, "large");
      }
    }

    if (picture != null) {
      if (!defaultImageAvatar) {
        showProfileImage(picture);
        if (!isServiceAccount() && !isDistributionList()) {
          setPictureClickListener();
        }
      } else {
        //just set the default avatar image
        avatar.setImageResource(R.drawable.pp_large);
      }
    } else {
      progressBar.setVisibility(View.VISIBLE);
    }
    // The placeholder shows only for SMS contacts when forwarding is enabled, using the drawable
    // from the last updatePlaceholder call.
    boolean shouldShowPlaceholder = isSms() && SmsForwarding.isEnabled();
    avatar.showPlaceholder(shouldShowPlaceholder, placeholderDrawable);
  }

  private void setPictureClickListener() {
    // attach onClick listener allowing to zoom picture in case available
    avatar.setOnClickListener(new ContactProfileZoomListener(this));
  }

  /**
   * Requires contactType to equal Contact exactly, so other declared types never count as SMS.
   */
  private boolean isSms() {
    return contact != null
           && com.ralnerex.sdk.model.Contact.class.equals(contactType)
           && ((com.ralnerex.sdk.model.Contact) contact).isSms();
  }

  /**
   * A picture smaller than thumbnailSize in both dimensions fills the frame centred. For example,
   * with 96 pixels a 64x64 picture is stretched, but 128x64 is not, because its width is not
   * smaller.
   */
  private void showProfileImage(final Bitmap picture) {
    // set layout params for this image profile image
    if (picture.getWidth() < thumbnailSize && picture.getHeight() < thumbnailSize) {
      avatar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
      avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    // Kept so a later onResume can show it again without fetching.
    if (profileImage != picture) {
      profileImage = picture;
    }
    avatar.setImageBitmap(picture);
  }

  @Override
  public final void onImageUpdated(final String id) {
    // A picture update for any contact; the id filter is applied in handlePictureEvent.
    handlePictureEvent(id, false);
  }

  @Override
  public final void onImageInvalidated(final String id) {
    // Same path as an update, but marked as expired.
    handlePictureEvent(id, true);
  }

  /**
   * Handles a profile picture update event.
   *
   * @param id        identifier of the contact whose picture was updated
   * @param isExpired <code>true</code> if the picture was invalidated, else <code>false</code>
   */
  private void handlePictureEvent(final String id, final boolean isExpired) {
    // make sure it's the current contact whose picture has been updated
    if (id.equals(contactId)) {
      // Posted to the UI thread because the callback comes from the picture manager.
      postToUi(new ProgressHideRunnable(this, isExpired));
    }
  }

  /**
   * Returns the picture manager.
   *
   * @return picture manager instance
   */
  protected final ProfilePictureManager getPictureManager() {
    return pictureManager;
  }

  /**
   * Delivered through the event bus registered in onResume; it recomputes the placeholder and
   * redraws the picture.
   */
  @Subscribe
  public void onCobrandingResourceProviderEvent(final ActivationFlag event) {
    Log2.debug(TAG, "onCobrandingResourceProviderEventCobranding resources available:" + event.enabled);
    updatePlaceholder(event.enabled);
    loadProfilePicture();
  }

  private void updatePlaceholder(final boolean enable) {
    // Reset first, so disabling the flag removes an earlier placeholder.
    placeholderDrawable = null;
    if (enable && isSms()) {
      placeholderDrawable = XmsControl.getInstance().getAnalytics().getCobrandingIcon();
    }
  }

  private void postToUi(final Runnable runnable) {
    final Activity activity = getActivity();
    // Skips the work when detached (no activity) or when the activity is finishing, so late
    // callbacks do not touch its views.
    if (activity != null && !activity.isFinishing()) {
      activity.runOnUiThread(runnable);
    }
  }
}
