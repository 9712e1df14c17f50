/*
 * Bridges the async HTTP client to a typed ResponseHandler. Success bodies are parsed with Jackson
 * into the handler's declared class and passed on, and failure bodies are parsed into
 * BaseResponce. For 401 and 422 statuses it first shows a one-button alert. On 401 it also tears
 * down the signed-in session and opens AuthActivity.
 */
package com.torvevan.app.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.TextHttpResponseHandler;
import com.torvevan.app.AccountManager;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.singin.AuthActivity;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.TextView;

import org.apache.http.Header;

public class InternalHttpResponceHandler<T> extends TextHttpResponseHandler {

	private ResponseHandler<T> mHandler;
	private ObjectMapper mMapper;
	private Context mContext;

	private Dialog mDialog;

	public InternalHttpResponceHandler(ResponseHandler<T> handler,
			Context context) {
		this.mHandler = handler;
		this.mMapper = new ObjectMapper();
		this.mContext = context;

		// Built once here, on the given Context, and only shown later from onFailure; the OK
		// button just dismisses it.
		mDialog = new Dialog(this.mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mDialog.setContentView(R.layout.custom_alert_dialog_one_button);
		Button btnAlertOk = (Button) mDialog
				.findViewById(R.id.custom_alert_positive_btn);

		btnAlertOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		BaseResponce baseResponce = null;
		try {
			// Error bodies are read with the shared result/error_id/description shape, whatever T
			// is.
			baseResponce = mMapper.readValue(responseString,
					BaseResponce.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// the body may not be parseable, so the description can be missing
		String description = baseResponce != null ? baseResponce.description : null;

		// Shows the alert, then stops the chat long poll, clears the cached profile and account
		// data and stores an empty token before opening AuthActivity.
		if (statusCode == 401) {
			TextView title = (TextView)mDialog.findViewById(R.id.custom_dialog_title);
			title.setText(throwable.getMessage());
			title.setVisibility(View.VISIBLE);
			TextView text = (TextView)mDialog.findViewById(R.id.custom_dialog_text);
			text.setText(description);
			try {
				// If showing the dialog throws, the same title and description go out as a short
				// toast instead.
				mDialog.show();
			} catch (Exception e) {
				Toast.makeText(mContext, throwable.getMessage() + "\n" + description, Toast.LENGTH_SHORT).show(); 
			}			
			
			ChatsManager.getInstance(mContext).longPollingDisconnect();
			UserProfileManager.getInstance(mContext).clearCache();
			AccountManager.clearData(mContext);
			AccountManager.saveToken(mContext, "");

			Intent intent = new Intent(mContext, AuthActivity.class);

			// NEW_TASK with CLEAR_TASK replaces the whole back stack with the sign-in screen, so
			// Back cannot return to signed-in screens; NEW_TASK also lets a non-activity Context
			// start it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			mContext.startActivity(intent);

		} else if (statusCode == 422){
			TextView title = (TextView)mDialog.findViewById(R.id.custom_dialog_title);
			title.setText(throwable.getMessage());
			title.setVisibility(View.VISIBLE);
			TextView text = (TextView)mDialog.findViewById(R.id.custom_dialog_text);
			text.setText(description);
			try {
				mDialog.show();
			} catch (Exception e) {
				Toast.makeText(mContext, throwable.getMessage() + "\n" + description, Toast.LENGTH_SHORT).show(); 
			}
		}
		Log.e("", "onFailure url = " + throwable.getMessage());
		// Every failure reaches the caller, with null when the body did not parse.
		mHandler.onFailure(baseResponce);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			String responseString) {

		Log.e("", "onSuccess");
		try {
			// The body is read into the Class from getType; if parsing throws, onSuccess is never
			// called, and exceptions from the handler itself are caught and printed too.
			mHandler.onSuccess(mMapper.readValue(responseString,
					mHandler.getType()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
