/*
 * Shows the conversation list screen. When its view is created it re-initialises the shared image
 * loader and empties its memory cache, then hands the list to the ChatsManager singleton, which
 * binds it and starts downloading conversations. Tapping a row opens ChatActivity and asks the
 * same manager to connect to that row's chat. A button in the list header opens a reusable dialog,
 * and each resume refreshes the chat data.
 */
package com.torvevan.app.main;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.uicontrols.Button;

public class ChatFragment extends Fragment implements View.OnClickListener{
	private ListView mLstConversations;
	private Dialog mDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        
        ClearImageLoaderCache();
        
        mLstConversations = (ListView) rootView.findViewById(R.id.messages_list);
        View header  = inflater.inflate(R.layout.village_board, null);
        // Passing false as isSelectable makes the header unclickable, but it still counts as
        // position 0, so the first conversation reaches the click listener as position 1.
        mLstConversations.addHeaderView(header, null, false);
        mLstConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	startActivity(new Intent(getActivity(), ChatActivity.class));
            	// The raw list position, header included, is what ChatsManager receives.
            	ChatsManager.getInstance(getActivity()).connectToChat(position, getActivity());
            }
        });
        
        // Built once per view creation and only shown or dismissed afterwards;
        // village_board_alert_btn shows it and both dialog buttons dismiss it.
        mDialog = new Dialog(getActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window background is made transparent so only the custom layout's own drawing is
		// visible.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.custom_alert_dialog);
		Button btnAlertOk = (Button) mDialog.findViewById(R.id.custom_alert_positive_btn);
		btnAlertOk.setOnClickListener(this);
		Button btnAlertSendFeedback = (Button) mDialog.findViewById(R.id.custom_alert_negative_btn);
		btnAlertSendFeedback.setOnClickListener(this);
        
        Button alertButton = (Button) rootView.findViewById(R.id.village_board_alert_btn);
        alertButton.setOnClickListener(this);
         
        ChatsManager manager = ChatsManager.getInstance(getActivity());
        
        manager.bindConversationList(mLstConversations);
        
        manager.downloadConversations();
		
        return rootView;
    }
	
	/**
	 * Configures the singleton ImageLoader with memory caching as the default display option, then
	 * drops whatever is already in that memory cache.
	 */
	private void ClearImageLoaderCache()
	{
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		imageLoader.init(config);
		imageLoader.clearMemoryCache();
	}
	
	@Override
	public void onClick(View v) {
		// One handler serves all three buttons, told apart by view id.
		switch (v.getId()) {
		case R.id.custom_alert_positive_btn:
			mDialog.dismiss();
			break;
		case R.id.custom_alert_negative_btn:
			// Sends feedback with the feedback_village string before closing the dialog.
			UserProfileManager.getInstance(getActivity()).sendFeedback(getActivity(),getResources().getString(R.string.feedback_village));
			mDialog.dismiss();
			break;
		case R.id.village_board_alert_btn:
			mDialog.show();
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((PNApplication) getActivity().getApplication()).sendGA("Chat screen");
		// Runs on every resume, including a return from ChatActivity, so the list is refreshed
		// each time the screen comes back.
		ChatsManager.getInstance(getActivity()).refreshChat();
	}
}
