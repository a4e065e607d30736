package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.account.AccountCreator;
import com.ralnerex.android.commons.beta.BetaUpdateChecker;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.StartUpTask;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.UnreadBadgeHelper;
import com.ralnerex.android.xms.ui.base.AbstractXMSActivity;
import com.ralnerex.android.xms.ui.fragments.ContactListFragment;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.util.TaskExecutor;

/**
 * Launcher and router: runs the start-up session check, then shows the chat list and the contact
 * list as two tabs, and turns the actions other screens send here into the screen they ask for.
 */
public class HomeActivity extends AbstractXMSActivity {
    static final String ACTION_OPENCHAT = "com.ralnerex.android.xms.intent.action.OPENCHAT";
    static final String ACTION_OPENCHATLIST = "com.ralnerex.android.xms.intent.action.OPENCHATLIST";
    static final String ACTION_CONTACTLIST = "com.ralnerex.android.xms.intent.action.CONTACTLIST";
    static final String ACTION_INVITE = "com.ralnerex.android.xms.intent.action.INVITE";
    static final String ACTION_EXIT = "com.ralnerex.android.xms.intent.action.EXIT";
    static final String ACTION_EMAIL_SETTINGS = "com.ralnerex.xms.intent.action.EMAIL_SETTINGS";
    static final String ACTION_CREATE_ACCOUNT = "com.ralnerex.android.CREATE_ACCOUNT";
    static final String ACTION_OPEN_SUGGESTIONS = "com.ralnerex.android.xms.intent.action.ACTION_OPEN_SUGGESTIONS";

    XmsControl session;
    int unreadCount;
    boolean actionBarHidden;
    ViewPager viewPager;
    final UnreadBadgeHelper badgeHelper = new UnreadBadgeHelper();
    ActionBar.Tab contactsTab;
    private ActionBar.Tab chatsTab;
    private HomePagerAdapter pagerAdapter;
    private int selectedTab;
    private boolean promoOffered;
    private final Handler handler = new Handler();

    @Override
    protected int getContentLayoutId() {
        return R.layout.home;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = getXmsApp();
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Nothing is shown until the session check has passed.
        actionBarHidden = !session.isRunning();
        pagerAdapter = new HomePagerAdapter(this);
        // The pager must exist before the first tab is added, which selects it.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pagerAdapter);
        chatsTab = ab.newTab().setCustomView(R.layout.home_tab).setTabListener(pagerAdapter);
        ((TextView) chatsTab.getCustomView().findViewById(R.id.home_tab_text)).setText(R.string.chat);
        contactsTab = ab.newTab().setCustomView(R.layout.home_tab).setTabListener(pagerAdapter);
        ((TextView) contactsTab.getCustomView().findViewById(R.id.home_tab_text)).setText(R.string.contacts);
        ab.addTab(chatsTab);
        ab.addTab(contactsTab);
        if (actionBarHidden) {
            ab.hide();
        }
        ((SearchManager) getSystemService(SEARCH_SERVICE)).setOnDismissListener(new HomeSearchDismissListener(this));
        route(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        session.setActivity(this);
        // Release-candidate builds look for a newer beta, at most once a day.
        if (BetaUpdateChecker.isCheckDue()) {
            new BetaUpdateChecker(this, ConfigInfo.getProperty("ralnerex.beta.manifest.url"),
                    ConfigInfo.getProperty("ralnerex.beta.download.url"), R.drawable.icon, R.string.beta_update_available).checkForUpdate();
        }
        if (actionBarHidden && session.isRunning()) {
            onShown();
        } else if (!actionBarHidden) {
            // Back on the home screen: the counts are loaded again.
            handler.post(new LoadAccountRetryRunnable(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        session.setActivity(null);
    }

    /**
     * Handles the action of the intent; a screen the action opens starts after the session check.
     */
    private void route(final Intent intent) {
        if (intent.getBooleanExtra("com.ralnerex.android.xms.intent.action.NOTIFICATION_CLICK", false)) {
            session.getNotificationControl().clearNotifications();
        }
        final String action = intent.getAction();
        Intent target = null;
        if (ACTION_EXIT.equals(action)) {
            finish();
            return;
        } else if (ACTION_OPENCHAT.equals(action) && intent.hasExtra("CONTACT_ID")) {
            target = new Intent(this, ChatActivity.class).putExtras(ActivityHelper.createContactBundle(intent.getStringExtra("CONTACT_ID")));
        } else if (intent.hasExtra("EXTRA_SHORTCUT_CONTACT_ID")) {
            target = new Intent(this, ChatActivity.class).putExtras(ActivityHelper.createContactBundle(intent.getStringExtra("EXTRA_SHORTCUT_CONTACT_ID")));
        } else if (ACTION_INVITE.equals(action)) {
            target = new Intent(this, InvitationActivity.class).putExtra("EXTRA_SCREEN_TITLE_INVITE", true)
                    .putExtra("EXTRA_ORIGINATOR", ActivityHelper.InviteActionOriginator.REGISTRATION.ordinal());
        } else if (ACTION_EMAIL_SETTINGS.equals(action)) {
            target = new Intent(this, EmailEditActivity.class).putExtras(intent);
        } else if (ACTION_CREATE_ACCOUNT.equals(action)) {
            TaskExecutor.getInstance().submit(new AccountCreator(getApplicationContext(), intent.getExtras()));
        } else if (ACTION_OPENCHATLIST.equals(action)) {
            selectTab(0);
        } else if (ACTION_CONTACTLIST.equals(action) || ACTION_OPEN_SUGGESTIONS.equals(action)
                || Intent.ACTION_SEARCH.equals(action) || ACTION_OPENCHAT.equals(action)) {
            // Searches, suggestions and a picked search suggestion (OPENCHAT with the contact as
            // data) are the contact list's; a list not created yet reads them from getIntent().
            if (!ACTION_OPENCHAT.equals(action)) {
                selectTab(1);
            }
            final ContactListFragment fragment = getContactListFragment();
            if (fragment != null) {
                fragment.handleIntent(intent);
            }
        }
        if (!StartUpTask.startIfNotRunning(getSpinnerState(), target) && target != null) {
            new HomeStartActivityTask(this, target).schedule();
        }
    }

    private void selectTab(final int position) {
        selectedTab = position;
        if (!actionBarHidden) {
            getSupportActionBar().setSelectedNavigationItem(position);
        }
    }

    /**
     * Called once the session check has passed: shows the tabs, loads the counts and offers a promo.
     */
    public final void onShown() {
        if (actionBarHidden) {
            actionBarHidden = false;
            getSupportActionBar().show();
            pagerAdapter.notifyDataSetChanged();
            getSupportActionBar().setSelectedNavigationItem(selectedTab);
        }
        handler.post(new LoadAccountRunnable(this));
        // One promo at most for each home screen.
        if (!promoOffered) {
            promoOffered = true;
            session.getDisplayControl().showPromo(this);
        }
    }

    public final void refreshBadges() {
        final TextView badge = (TextView) chatsTab.getCustomView().findViewById(R.id.home_tab_unread);
        if (unreadCount > 0) {
            badge.setText(String.valueOf(unreadCount));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
        updateContactsTabIndicator();
    }

    final void updateContactsTabIndicator() {
        badgeHelper.showUnreadBadge((TextView) contactsTab.getCustomView().findViewById(R.id.home_tab_unread));
    }

    public final void showConnectionError() {
        new AlertDialog.Builder(this).setTitle(R.string.no_data_connection).setMessage(R.string.no_data_connection_message)
                .setNeutralButton(android.R.string.ok, new DismissDialogClickListener(this)).show();
    }

    private Fragment getFragment(final int position) {
        // FragmentPagerAdapter tags its pages with the pager id and the position.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    final Fragment getSelectedFragment() {
        return getFragment(viewPager.getCurrentItem());
    }

    final ContactListFragment getContactListFragment() {
        return (ContactListFragment) getFragment(contactsTab.getPosition());
    }

    static boolean isSearchFragment(final HomeActivity activity, final Fragment fragment) {
        return fragment != null && fragment == activity.getContactListFragment();
    }

    /**
     * Search runs on the contact list, which hides its filter bar while the search dialog shows.
     */
    @Override
    public boolean onSearchRequested() {
        selectTab(1);
        final ContactListFragment fragment = getContactListFragment();
        return fragment != null && fragment.isDismissible() && super.onSearchRequested();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.item_search) {
            return onSearchRequested();
        } else if (itemId == R.id.item_add_contact) {
            ActivityHelper.openAddContacts(this);
            return true;
        } else if (itemId == R.id.item_help) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        } else if (itemId == android.R.id.home) {
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
