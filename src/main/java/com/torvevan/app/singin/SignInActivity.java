/*
 * Sign-in form built on InternalAuthActivityBase, which supplies mBtnAction and onFail. This class
 * only relabels the button and supplies the login request. A successful login stores the returned
 * auth token through AccountManager, opens MainActivity and closes this screen. Failures go to
 * onFail with the server's description, or with a connection message when there is no response.
 */
package com.torvevan.app.singin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.torvevan.app.AccountManager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.main.MainActivity;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.AuthResponseData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.InternalAuthRequestData;
import com.torvevan.app.service.ResponseHandler;

public class SignInActivity extends InternalAuthActivityBase {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_left,R.anim.stay);
        super.onCreate(savedInstanceState);
        mBtnAction.setText(R.string.btn_title_submit);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void makeAuthRequest(final InternalAuthRequestData param) {
        // Unlike sign-up, no network check runs first. Offline failures arrive through onFailure.
        AppService.authLogin(this.getApplicationContext(), param, new ResponseHandler<AuthResponseData>(AuthResponseData.class) {

            @Override
            public void onSuccess(final AuthResponseData responce) {
                // The token is saved before MainActivity starts, so the main screen can already
                // read it.
                AccountManager.saveToken(getApplicationContext(), responce.authToken);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Back from the main screen does not reopen the sign-in form.
                finish();
            }

            @Override
            public void onFailure(final BaseResponce responce) {
                // A null response is treated as a connectivity problem.
                if (responce != null) {
                    onFail(responce.description);
                } else {
                    onFail("Check internet connection");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // Closing uses the slide-out animation, mirroring the slide-in used when opening.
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
        ((PNApplication) getApplication()).sendGA("Sign In screen");
    }
}
