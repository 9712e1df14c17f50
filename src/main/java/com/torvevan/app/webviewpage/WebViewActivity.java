/*
 * Shows a social profile link, passed in the intent under SOTIAL_LINK, inside an embedded WebView
 * with JavaScript on, and keeps all navigation in that view. The title is chosen from the link
 * text. The menu lets the user copy the link or open it externally, and the home button closes the
 * screen with a slide-out animation. A title-bar spinner runs from the moment the client is
 * created until a page finishes loading.
 */
package com.torvevan.app.webviewpage;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.ProfilesManager;
import com.torvevan.app.R;

public class WebViewActivity extends ActionBarActivity {

    public static final String SOTIAL_LINK = "SOTIAL_LINK";
    private String mSocialLink;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        overridePendingTransition(R.anim.slide_in_left, R.anim.stay);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        WebView myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.getSettings().setAppCacheEnabled(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.requestFocus(View.FOCUS_DOWN);
        myWebView.getSettings().setSupportMultipleWindows(true);
        myWebView.getSettings().supportZoom();
        myWebView.canGoBack();
        myWebView.getSettings().setBlockNetworkImage(false);
        myWebView.getSettings().setBlockNetworkLoads(false);
        myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Creating the client turns the progress indicator on, so the spinner shows even before
        // loadUrl is called.
        myWebView.setWebViewClient(new AppWebViewClients());

        mSocialLink = getIntent().getStringExtra(SOTIAL_LINK);

        // With no link extra, nothing is loaded and the default title stays. Any link that does
        // not contain the text facebook gets the LinkedIn title.
        if (mSocialLink != null) {

            if (mSocialLink.contains("facebook")) {
                setTitle(getResources().getString(R.string.title_facebook));

            } else {
                setTitle(getResources().getString(R.string.title_linkedIn));
            }
            myWebView.loadUrl(mSocialLink);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_view_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.copy_link:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The link serves as both the clip label and its text.
                ClipData clip = ClipData.newPlainText(mSocialLink, mSocialLink);
                clipboard.setPrimaryClip(clip);
                return true;
            case R.id.open_in_browser:
                startActivity(ProfilesManager.getOpenLinkIntent(mSocialLink));
                return true;
            case android.R.id.home:
                finish();
                // Pairs with the slide-in set in onCreate, so the screen leaves the way it came
                // in.
                overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the screen name through the application's sendGA on every resume, including returns
     * from the external browser.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((PNApplication) getApplication()).sendGA("Socials screen");
    }

    public class AppWebViewClients extends WebViewClient {

        public AppWebViewClients() {
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every clicked link in this same WebView and returns true, so the system does
            // not hand the link to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner after each page. A later navigation does not turn it back on,
            // because only the constructor shows it.
            setProgressBarIndeterminateVisibility(false);
        }
    }
}
