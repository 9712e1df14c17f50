/*
 * Runs the OAuth authorization-code flow in a WebView. It loads the authorization page with a
 * random state, catches the redirect to REDIRECT_URI, checks the code and state, then posts the
 * code to the token endpoint and finishes. The result starts as RESULT_CANCELED. It becomes code 1
 * with an access_token extra only when the token response parses, and every other path just
 * finishes.
 */
package com.torvevan.app.singin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.R;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * LinkedIn sign-in by OAuth 2 (authorization code) in a WebView. It ends with result code 1 and
 * the token in "access_token", or cancelled.
 */
public class LinkedInActivity extends ActionBarActivity {

	/**
	 * LinkedIn's OAuth endpoints; the system property linkedin.oauth.url points them elsewhere.
	 */
	private static final String OAUTH_URL = System.getProperty("linkedin.oauth.url", "https://www.linkedin.com/oauth/v2");
	private static final String AUTHORIZATION_URL = OAUTH_URL + "/authorization";
	private static final String ACCESS_TOKEN_URL = OAUTH_URL + "/accessToken";
	private static final String CLIENT_ID = System.getProperty("linkedin.client.id", "parents-android");
	private static final String CLIENT_SECRET = System.getProperty("linkedin.client.secret", "");
	/**
	 * This URL is never loaded. shouldOverrideUrlLoading catches any URL that starts with it.
	 */
	private static final String REDIRECT_URI = "http://localhost/linkedin/callback";

	/**
	 * A new random value for each activity instance. A redirect that carries a different state is
	 * treated as a failure.
	 */
	private final String mState = UUID.randomUUID().toString();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before content is set, because window features can't be added afterwards.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_linked_in);
		// Set first, so back navigation or any early finish reports cancelled.
		setResult(RESULT_CANCELED);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the provider's own pages as usual.
				if (!url.startsWith(REDIRECT_URI)) {
					return false;
				}
				Uri uri = Uri.parse(url);
				String code = uri.getQueryParameter("code");
				// A redirect with no code, or with a state that doesn't match, finishes with the
				// cancelled result.
				if (code != null && mState.equals(uri.getQueryParameter("state"))) {
					requestAccessToken(code);
				} else {
					finish();
				}
				// Returning true stops the WebView from trying to load the callback URL itself.
				return true;
			}
		});
		webView.loadUrl(Uri.parse(AUTHORIZATION_URL).buildUpon()
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("client_id", CLIENT_ID)
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.appendQueryParameter("state", mState)
				.build().toString());
	}

	private void requestAccessToken(String code) {
		setProgressBarIndeterminateVisibility(true);
		RequestParams params = new RequestParams();
		params.put("grant_type", "authorization_code");
		params.put("code", code);
		params.put("redirect_uri", REDIRECT_URI);
		params.put("client_id", CLIENT_ID);
		params.put("client_secret", CLIENT_SECRET);
		new AsyncHttpClient().post(this, ACCESS_TOKEN_URL, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					Intent data = new Intent();
					data.putExtra("access_token", new JSONObject(responseString).getString("access_token"));
					// Code 1 marks success, not RESULT_OK.
					setResult(1, data);
				} catch (JSONException e) {
					// If the body lacks access_token or isn't JSON, the cancelled result stays and
					// finish below still runs.
					e.printStackTrace();
				}
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// HTTP failures finish with the cancelled result set in onCreate.
				finish();
			}
		});
	}
}
