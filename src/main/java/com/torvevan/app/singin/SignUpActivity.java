/*
 * Account-creation form built on InternalAuthActivityBase, reusing its fields with a
 * create-account button and no forgot-password link. makeAuthRequest checks connectivity first and
 * reports offline use through onFail without sending anything. On success it saves the auth token
 * and opens SetupWelcomActivity with IS_NATIVE_REGISTER true, which sends the user on to
 * SetupProfileActivity. The sign-up screen then finishes.
 */
package com.torvevan.app.singin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.torvevan.app.AccountManager;
import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.AuthResponseData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.InternalAuthRequestData;
import com.torvevan.app.service.ResponseHandler;

public class SignUpActivity extends InternalAuthActivityBase {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
        super.onCreate(savedInstanceState);
        setTitle("Sign up");
        mBtnAction.setText(R.string.btn_title_create_account);
        // Password recovery has no meaning for an account that does not exist yet.
        mBtnForgotPassword.setVisibility(View.GONE);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void makeAuthRequest(final InternalAuthRequestData param) {
        // When the network is unavailable the request is skipped and the form says so.
        if (ActionBarActivity.isNetworkAvailable(this)) {
            AppService.authCreateAccount(this.getApplicationContext(), param, new ResponseHandler<AuthResponseData>(
                    AuthResponseData.class) {

                @Override
                public void onSuccess(final AuthResponseData responce) {
                    // The token is stored first, so the setup screens that follow can make
                    // authenticated calls.
                    AccountManager.saveToken(getApplicationContext(), responce.authToken);
                    Intent intent = new Intent(SignUpActivity.this, SetupWelcomActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // True here makes the welcome screen route to profile setup instead of
                    // SetupChildActivity.
                    intent.putExtra(SetupWelcomActivity.IS_NATIVE_REGISTER, true);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(final BaseResponce responce) {
                    // A null response gets the same message as the offline check below.
                    if (responce != null) {
                        onFail(responce.description);
                    } else {
                        onFail("Check internet connection");
                    }
                }
            });
        } else {
            onFail("Check internet connection");
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The home arrow closes the form with the slide-out animation.
        case android.R.id.home:
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((PNApplication) getApplication()).sendGA("Sign Up screen");
    }
}
