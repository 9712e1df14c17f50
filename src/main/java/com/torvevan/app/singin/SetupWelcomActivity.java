/*
 * Welcome step after account creation, with a single button that routes onward. When the intent
 * says the registration is native, it opens SetupProfileActivity; otherwise it goes straight to
 * SetupChildActivity. In both cases this screen finishes, so Back does not return to it. The
 * action-bar "next" item from the shared menu is hidden at creation, and each menu preparation
 * hides it again unless mIsVisibleNextMenu is true.
 */
package com.torvevan.app.singin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;

public class SetupWelcomActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Static reference to the "next" item, refreshed on every onPrepareOptionsMenu.
     */
    public static MenuItem sNextItem;
    public static final String IS_NATIVE_REGISTER = "IS_NATIVE_REGISTER";

    private Menu mMenu;
    private boolean mIsVisibleNextMenu = false;
    private boolean mIsNativeRegister;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_left,R.anim.stay);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setup_welcom);
        // getBoolean gives false when the key is absent, so only launchers that put true
        // (SignUpActivity does) lead to profile setup.
        mIsNativeRegister = getIntent().getExtras().getBoolean(IS_NATIVE_REGISTER);
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup_account, mMenu);
        // The shared menu contains "next", but this screen hides it from the start.
        mMenu.findItem(R.id.action_next).setVisible(false);
        return true;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

        case R.id.btn_next:
            Intent intent;
            if (mIsNativeRegister) {
                intent = new Intent(this, SetupProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(this, SetupChildActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finished after launching, so the welcome screen leaves the back stack.
            finish();
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        sNextItem = menu.findItem(R.id.action_next);
        // When the flag is set, the item is shown but disabled; otherwise it is hidden.
        if (mIsVisibleNextMenu) {
            sNextItem.setVisible(true);
            sNextItem.setEnabled(false);
        } else {
            sNextItem.setVisible(false);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The home arrow behaves like the back key.
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.action_next:

            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((PNApplication) getApplication()).sendGA("Welcome screen");
    }
}
