/*
 * Keeps one long-poll GET open against a URL. Each reply is handed to the subclass's onMessage and
 * a new request is issued at once. The loop runs until disconnect clears the listening flag or the
 * server answers 500. The session token travels in an auth_token header, rebuilt from
 * AccountManager on each connect.
 */
package com.torvevan.app.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.torvevan.app.AccountManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public abstract class  LongPolling {
    private Context mContext;
    private String mUrl;

    /**
     * Request timeout in milliseconds, 90 s, applied to the client in the constructor.
     */
    private int mTimeOut = 90 * 1000;
    /**
     * Seconds subtracted from now when makeDate builds its timestamp.
     */
    private int mDateLast = 5;

    private AsyncHttpClient mHttpClient;
    private TextHttpResponseHandler mResponseHandler;
    private Boolean mListening = false;
    private Header[] mHeaders;
    
    private String mDate = null;
    
    public LongPolling(Context context, String url){
        mContext = context;              
        mHeaders = wrapTokenToHeader(AccountManager.getToken());
        mHttpClient = new AsyncHttpClient();
        mHttpClient.setTimeout(mTimeOut);
        
        mUrl = url;
        
        mResponseHandler = new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				Log.i("Chat", responseString + "  " + statusCode);
				LongPolling.this.onMessage(responseString);
				// Re-polls right after delivering the message; get itself stops the loop once
				// mListening is false.
				LongPolling.this.get();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (statusCode != 500) {
					Log.e("Chat", responseString + "  " + statusCode);
					LongPolling.this.get();
				} else {
					// Polling stops here, so connect() may start it again.
					mListening = false;
				}
			}
		};
    }
    
    public abstract void onMessage(String message);

    private static Header[] wrapTokenToHeader(String token) {
    	return new Header[] { new BasicHeader("auth_token", token) };
    }

    public void connect() {
        // A second connect while listening does nothing, so only one poll chain runs; mDate is
        // computed only on the first connect.
        if (!mListening){
            if (mDate == null) {
                mDate = makeDate();
            }            
            mListening = true;
            mHeaders = wrapTokenToHeader(AccountManager.getToken());
            get();
        }
    }

    public void disconnect() {
        if (mListening) {
            mListening = false;
            // Cancels the requests this client started for mContext; with the flag cleared, any
            // later get returns at once.
            mHttpClient.cancelRequests(mContext, true);
        }
    }
    
    @SuppressLint("SimpleDateFormat")
	private String makeDate(){
    	// Switches the process-wide default Locale to US while formatting, so day and month names
    	// come out in English, then restores it.
    	Locale oldLoclae = Locale.getDefault();				    	
		Locale.setDefault(Locale.US);
    	SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date d = new Date();
		Calendar cl = Calendar.getInstance();
		cl.setTime(d);
		// Example: a clock at 10:00:07 GMT gives a string ending 10:00:02 GMT.
		cl.add(Calendar.SECOND, - mDateLast);
		String s =  sdf.format(cl.getTime());
		Locale.setDefault(oldLoclae);
		return s;
    }
    
    private void get(){
    	if (!mListening)
    		return;
        
        try {
            mHttpClient.get(mContext, mUrl, mHeaders, null, mResponseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
