/*
 * Checks an email and password on the device, then passes a filled InternalAuthRequestData to the
 * subclass's makeAuthRequest, which owns the network call. The subclass reports a server rejection
 * back through onFail. The forgot-password button checks only the email and posts it through
 * AppService, showing a toast on success or an error on the email field. The views are looked up
 * in onCreate, so the click handlers need onCreate to have run first.
 */
package com.torvevan.app.singin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.DeviceManager;
import com.torvevan.app.R;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ForgotPasswordRequestData;
import com.torvevan.app.service.InternalAuthRequestData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.EditText;

/**
 * The email and password form shared by sign in and sign up. It checks the two fields and hands
 * the request to the subclass; forgot password asks the server to mail a reset link.
 */
public abstract class InternalAuthActivityBase extends ActionBarActivity implements View.OnClickListener {

	/**
	 * A password shorter than this, such as the three characters "abc", is rejected before any
	 * request is made.
	 */
	private static final int MIN_PASSWORD_LENGTH = 4;

	/**
	 * Protected, so subclasses can reach both buttons.
	 */
	protected Button mBtnAction;
	protected Button mBtnForgotPassword;
	private EditText mEdtEmail;
	private EditText mEdtPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mEdtEmail = (EditText) findViewById(R.id.email);
		mEdtPassword = (EditText) findViewById(R.id.password);
		mBtnAction = (Button) findViewById(R.id.btn_action);
		mBtnAction.setOnClickListener(this);
		mBtnForgotPassword = (Button) findViewById(R.id.forgot_password);
		mBtnForgotPassword.setOnClickListener(this);
	}

	/**
	 * Runs only after both fields pass. The data carries the trimmed email, the password exactly
	 * as typed and the device id as clientId.
	 */
	protected abstract void makeAuthRequest(InternalAuthRequestData param);

	/**
	 * Shows the server's description on the form.
	 */
	protected void onFail(String description) {
		// The message goes on the password field even when the server objects to the email. Moving
		// focus there makes the error show.
		mEdtPassword.setError(description);
		mEdtPassword.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_action:
			attemptAuth();
			break;
		case R.id.forgot_password:
			forgotPassword();
			break;
		}
	}

	/**
	 * The password is checked before the email, so when both are wrong only the password error
	 * shows. checkEmail runs only once the password passes.
	 */
	private void attemptAuth() {
		// Clears the errors left by an earlier attempt, so only the current problems show.
		mEdtEmail.setError(null);
		mEdtPassword.setError(null);
		String password = mEdtPassword.getText().toString();
		if (TextUtils.isEmpty(password)) {
			mEdtPassword.setError(getString(R.string.error_field_required));
			mEdtPassword.requestFocus();
		} else if (password.length() < MIN_PASSWORD_LENGTH) {
			mEdtPassword.setError(getString(R.string.error_invalid_password));
			mEdtPassword.requestFocus();
		} else if (checkEmail()) {
			InternalAuthRequestData data = new InternalAuthRequestData(this);
			// Only the email is trimmed. Spaces around the password are sent and count toward its
			// length, so "  ab" passes the minimum of four.
			data.userName = mEdtEmail.getText().toString().trim();
			data.password = password;
			data.clientId = DeviceManager.getDeviceId(this);
			makeAuthRequest(data);
		}
	}

	/**
	 * Sets the email field's error when it is empty or not an address.
	 */
	private boolean checkEmail() {
		String email = mEdtEmail.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			mEdtEmail.setError(getString(R.string.error_field_required));
		} else if (!email.contains("@")) {
			mEdtEmail.setError(getString(R.string.error_invalid_email));
		} else {
			return true;
		}
		// Both failing branches reach this line, so focus moves to the email field whichever check
		// failed.
		mEdtEmail.requestFocus();
		return false;
	}

	private void forgotPassword() {
		mEdtEmail.setError(null);
		// checkEmail has already set the error, so an invalid address returns without a request.
		if (!checkEmail()) {
			return;
		}
		ForgotPasswordRequestData data = new ForgotPasswordRequestData();
		data.email = mEdtEmail.getText().toString().trim();
		AppService.forgotPassword(this, data, new ResponseHandler<BaseResponce>(BaseResponce.class) {

			@Override
			public void onSuccess(BaseResponce responce) {
				Toast.makeText(getApplicationContext(), R.string.forgot_password_alert, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(BaseResponce responce) {
				// A null response has no description, so a fixed connection message is shown
				// instead.
				if (responce != null) {
					mEdtEmail.setError(responce.description);
				} else {
					mEdtEmail.setError("Check internet connection");
				}
			}
		});
	}
}
