package com.torvevan.app.singin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.torvevan.app.AccountManager;
import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.DeviceManager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.datamanager.OnBoardingManager;
import com.torvevan.app.main.MainActivity;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.SocialAuthRequestData;
import com.torvevan.app.service.SocialAuthResponceData;

import java.util.Arrays;
import java.util.List;

/**
 * Launcher screen. With a saved token it goes straight to the main screen; otherwise it offers
 * Facebook, LinkedIn, sign in and sign up. Logout and an expired session come back here.
 */
public class AuthActivity extends ActionBarActivity implements View.OnClickListener {

	private static final int REQUEST_CODE_LINKED_IN = 2502;
	private static final int REQUEST_CODE_FACEBOOK = 64206;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AccountManager.getToken().isEmpty()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		OnBoardingManager.getInstance().clearAllData();
		setContentView(R.layout.activity_splash);
		findViewById(R.id.btn_login_with_facebook).setOnClickListener(this);
		findViewById(R.id.btn_login_with_linkedin).setOnClickListener(this);
		findViewById(R.id.btn_login_native).setOnClickListener(this);
		findViewById(R.id.btn_sign_up).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login_with_facebook:
			loginWithFacebook();
			break;
		case R.id.btn_login_with_linkedin:
			startActivityForResult(new Intent(this, LinkedInActivity.class), REQUEST_CODE_LINKED_IN);
			break;
		case R.id.btn_login_native:
			startActivity(new Intent(this, SignInActivity.class));
			break;
		case R.id.btn_sign_up:
			startActivity(new Intent(this, SignUpActivity.class));
			break;
		}
	}

	private void loginWithFacebook() {
		List<String> permission = Arrays.asList("email", "read_friendlists", "public_profile");
		Session.openActiveSession(this, true, permission, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					SocialAuthRequestData data = createSocialAuthData(session.getAccessToken());
					AppService.facebookInConnect(AuthActivity.this, data, mSocialHandler);
				}
			}
		});
	}

	private SocialAuthRequestData createSocialAuthData(String socialToken) {
		SocialAuthRequestData data = new SocialAuthRequestData(this);
		data.authToken = socialToken;
		data.clientId = DeviceManager.getDeviceId(this);
		return data;
	}

	/**
	 * A new user goes through onboarding (without the native profile step), a known one to the
	 * main screen.
	 */
	private ResponseHandler<SocialAuthResponceData> mSocialHandler = new ResponseHandler<SocialAuthResponceData>(
			SocialAuthResponceData.class) {

		@Override
		public void onSuccess(SocialAuthResponceData responce) {
			AccountManager.saveToken(getApplicationContext(), responce.authToken);
			Intent intent;
			if (responce.isNewUser) {
				intent = new Intent(AuthActivity.this, SetupWelcomActivity.class);
				intent.putExtra(SetupWelcomActivity.IS_NATIVE_REGISTER, false);
			} else {
				intent = new Intent(AuthActivity.this, MainActivity.class);
			}
			startActivity(intent);
			finish();
		}

		@Override
		public void onFailure(BaseResponce responce) {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_LINKED_IN:
			// LinkedInActivity answers with result code 1 and the token in "access_token".
			if (resultCode == 1) {
				AppService.linkedInConnect(this, createSocialAuthData(data.getStringExtra("access_token")), mSocialHandler);
			}
			break;
		case REQUEST_CODE_FACEBOOK:
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((PNApplication) getApplication()).sendGA("Splash screen");
	}
}
