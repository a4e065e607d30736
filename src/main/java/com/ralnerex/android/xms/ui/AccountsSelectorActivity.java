/*
 * Lists the device accounts of one type by name and returns the tapped account to the caller as a
 * result extra. A back control just finishes. The accounts array and the adapter are filled in the
 * same order, so a list position indexes straight into the array. The result stays RESULT_CANCELED
 * unless an item is chosen.
 */
package com.ralnerex.android.xms.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.base.ActionBarListActivity;

public class AccountsSelectorActivity extends ActionBarListActivity implements View.OnClickListener {

    private TextView titleView;
    private Account[] accounts;
    /**
     * Supplied by the subclass, whose no-argument constructor the framework calls to create the
     * activity.
     */
    private String accountType;

    /**
     * @param accountType type of the accounts to list
     */
    protected AccountsSelectorActivity(String accountType) {
        this.accountType = accountType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountManager accountManager = AccountManager.get(getApplicationContext());
        // Read once in onCreate, so accounts added later do not appear until the activity is
        // recreated.
        accounts = accountManager.getAccountsByType(accountType);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (Account account: accounts) {
            adapter.add(account.name);
        }

        titleView = (TextView) findViewById(R.id.title_text);

        setListAdapter(adapter);
        findViewById(R.id.title_back).setOnClickListener(this);

        // Set first, so leaving by back or title_back returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected final int onShown() {
        return R.layout.list_content;
    }

    @Override
    protected final void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position equals the array index because the adapter was filled by iterating accounts
        // in order.
        Account selected = accounts[position];
        onAccountSelected(selected);
        // The subclass hook runs first. The account then goes back inside the starting intent
        // under a fixed key.
        setResult(RESULT_OK, getIntent().putExtra(
                "android.accounts.Account.AccountsSelectorActivity.ACCOUNT_SELECTED", selected));
        finish();
    }

    /**
     * Sets the text of the title view.
     *
     * @param titleRes String resource for title
     */
    protected final void setTitleTextRes(int titleRes) {
        titleView.setText(titleRes);
    }

    /**
     * Can be overriden in the subclasses to handle selected account.
     *
     * @param selected Selected account
     */
    protected void onAccountSelected(Account selected) {
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }
}
