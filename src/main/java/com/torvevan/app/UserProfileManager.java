/*
 * Keeps user state in the app's private SharedPreferences through one lazily created instance. The
 * profile is stored as Jackson JSON under one key, search settings as separate int and boolean
 * keys, and conversation and message caches as Gson JSON. The constructor reads the profile once;
 * callers then edit the public profileData in place and call save to write it back. Search
 * distance is stored in whole miles but handed out in meters, so saveSearchSettings and
 * loadSearchSettings convert through ProfilesManager in opposite directions. clearCache resets the
 * profile, search and cache keys to the same defaults loadSearchSettings uses when a key is
 * absent.
 */
package com.torvevan.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvevan.app.data.ConversationMessages;
import com.torvevan.app.service.ConversationData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.SearchSettingsData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 *	class for manage user profile and controlls its settings 
 *
 */
public class UserProfileManager {
	
	/**
	 * Keys inside the preferences file; renaming one leaves data saved under the old key
	 * unreachable.
	 */
	private static final String PROFILE_USER_KEY="PROFILE_USER_KEY";
	private static final String SEARCH_DISTANCE = "SEARCH_DISTANCE";
	private static final String SEARCH_CHILD_DUE = "SEARCH_DUE";
	
	private static final String SEARCH_CHILD_0_6="SEARCH_CHILD_0_6";
	private static final String SEARCH_CHILD_6_12="SEARCH_CHILD_6_12";
	private static final String SEARCH_CHILD_12_24="SEARCH_CHILD_12_24";
	private static final String SEARCH_CHILD_24_60="SEARCH_CHILD_24_60";
	private static final String SEARCH_CHILD_60_108="SEARCH_CHILD_60_108";
	private static final String SEARCH_CHILD_OLDER="SEARCH_CHILD_OLDER";
	private static final String GCM_REGISTED_ID = "mGCMregId";
	private static final String CACHE_CONVERSATIONS="CACHE_CONVERSATIONS";
	private static final String CACHE_MESSAGES="CACHE_MESSAGES";
	
	
	/**
	 * Used only for the conversation and message caches; the profile goes through Jackson instead.
	 */
	private Gson mGson;
	private SharedPreferences mPreferences;
	
	private static UserProfileManager mInstance;
	
	/**
	 * Public and mutable: callers change it directly and then call save. The constructor replaces
	 * it with the stored profile when that profile parses.
	 */
	public ProfileAdvanceData profileData=new ProfileAdvanceData();
	
	private UserProfileManager(Context context){
		// The preferences file is named after the package and private to the app; every method
		// below reads or writes it.
		mPreferences=context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Runs before mGson is assigned, which is fine because loadProfile builds its own
		// ObjectMapper.
		loadProfile();
		mGson=new Gson();
	}
	
	
	/**
	 * Creates the instance on the first call; later calls return it and ignore their context
	 * argument.
	 */
	public static UserProfileManager getInstance(Context context){
		if(mInstance==null){
			mInstance=new UserProfileManager(context);
		}
		return mInstance;
	}
		
	/**
	 * Serializes with the profile's own toJsonString and writes synchronously with commit. On a
	 * serialization error the trace is printed and nothing is written, so the previously stored
	 * profile stays.
	 */
	public void save(){
		 
		try {
			mPreferences.edit().putString(PROFILE_USER_KEY, profileData.toJsonString()).commit();	
		} catch (JsonProcessingException e) {
			
			e.printStackTrace();
		}
	 
	}
	
	/**
	 * If parsing fails, the exception is printed and profileData keeps the empty instance assigned
	 * at its declaration.
	 */
	private void loadProfile(){
		String jsonProfile=mPreferences.getString(PROFILE_USER_KEY, "");
		ObjectMapper mapper=new ObjectMapper();
		 
		try {
			profileData=mapper.readValue(jsonProfile, ProfileAdvanceData.class);
		} catch (JsonParseException e) {
			 
			e.printStackTrace();
		} catch (JsonMappingException e) {
	 
			e.printStackTrace();
		} catch (IOException e) {
	
			e.printStackTrace();
		}
	}
	
	/**
	 * Meters are converted to miles and rounded to an int, so a distance of 4.6 miles is stored as
	 * 5. Each put is its own committed edit, so the keys are written one after another, not as one
	 * atomic change.
	 */
	public void saveSearchSettings(SearchSettingsData searchSettingsData){
		int distance = (int) Math.round(ProfilesManager.getMilesFromMeters(searchSettingsData.distanceFromMe));
		mPreferences.edit().putInt(SEARCH_DISTANCE, distance).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_DUE, searchSettingsData.child_due).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_0_6, searchSettingsData.child_0_6).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_6_12, searchSettingsData.child_6_12).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_12_24, searchSettingsData.child_12_24).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_24_60, searchSettingsData.child_24_60).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_60_108, searchSettingsData.child_60_108).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_OLDER, searchSettingsData.child_older).commit();
	}
	
	/**
	 * When nothing is stored, the defaults are 25 miles and every child-age flag true, the same
	 * values clearCache writes.
	 */
	public SearchSettingsData loadSearchSettings() {
		SearchSettingsData searchSettingsData = new SearchSettingsData();
		int distance = mPreferences.getInt(SEARCH_DISTANCE, 25);
		
		// A stored 0 or 1 mile both become 0 meters; any other value, such as 10, is converted
		// back to meters.
		if (distance == 0 || distance == 1) {
			searchSettingsData.distanceFromMe = ProfilesManager.getMetersFromMiles(0.0);
		} else {
			searchSettingsData.distanceFromMe = ProfilesManager.getMetersFromMiles((double) distance);
		}
		
		searchSettingsData.child_due = mPreferences.getBoolean(SEARCH_CHILD_DUE, true);
		searchSettingsData.child_0_6 = mPreferences.getBoolean(SEARCH_CHILD_0_6, true);
		searchSettingsData.child_6_12 = mPreferences.getBoolean(SEARCH_CHILD_6_12, true);
		searchSettingsData.child_12_24 = mPreferences.getBoolean(SEARCH_CHILD_12_24, true);
		searchSettingsData.child_24_60 = mPreferences.getBoolean(SEARCH_CHILD_24_60, true);
		searchSettingsData.child_60_108 = mPreferences.getBoolean(SEARCH_CHILD_60_108, true);
		searchSettingsData.child_older = mPreferences.getBoolean(SEARCH_CHILD_OLDER, true);
		
		return searchSettingsData;
	}
	
	public void saveConversations(ArrayList<ConversationData> conversation){
		String json=mGson.toJson(conversation);
		mPreferences.edit().putString(CACHE_CONVERSATIONS, json).commit();	 
	}
	
	/**
	 * Builds a new map with one entry per given conversation, keyed by that conversation's user
	 * id, so messages for users missing from the list are dropped from the cache.
	 */
	public void saveMessages(HashMap<String, ConversationMessages> messages,ArrayList<ConversationData> conversations){
		
		HashMap<String, ConversationMessages> messgesClone=new HashMap<String, ConversationMessages>();
		for(ConversationData currentConversation:conversations){
			ConversationMessages conversationMesages=messages.get(currentConversation.user.id);
			// Threads longer than 20 messages are cut to their last 20. For 35 messages, begin is
			// 15 and end is 35, which keeps indices 15 to 34. Copying into a new ArrayList
			// detaches the result from the source list.
			if(conversationMesages !=null && conversationMesages.messages.size()>20){
				int end=conversationMesages.messages.size();
				int begin=end-20;
				ConversationMessages lastConversationMessages=new ConversationMessages();
				lastConversationMessages.messages= new ArrayList<>(conversationMesages.messages.subList(begin, end));
				messgesClone.put(currentConversation.user.id, lastConversationMessages);
			}
			else {			
				// Threads of 20 or fewer messages are stored as the same object, and a thread
				// absent from messages is stored as null under that id.
				messgesClone.put(currentConversation.user.id, conversationMesages);
			}
		}
		
		String json=mGson.toJson(messgesClone);
		mPreferences.edit().putString(CACHE_MESSAGES, json).commit();	 
	}
	
	/**
	 * When Gson yields null, an empty list is returned instead, so callers never receive null.
	 */
	public ArrayList<ConversationData>  loadConversations(){
		String jsonString=mPreferences.getString(CACHE_CONVERSATIONS, "");
		Type collectionType = new TypeToken<ArrayList<ConversationData>>() {}.getType();
		ArrayList<ConversationData> conversations=mGson.fromJson(jsonString, collectionType);
		if(conversations==null){
			conversations=new ArrayList<ConversationData>();
		}
		return conversations;
	}
	
	/**
	 * Returns an empty map instead of null, in the same way as loadConversations.
	 */
	public HashMap<String, ConversationMessages> loadMessages(){
		String jsonString=mPreferences.getString(CACHE_MESSAGES, "");
		Type collectionType = new TypeToken<HashMap<String, ConversationMessages>>() {}.getType();
		HashMap<String, ConversationMessages> messages=mGson.fromJson(jsonString, collectionType);
		if(messages==null){
			messages=new HashMap<String, ConversationMessages>();
		}
		
		return messages;
	}
	
	/**
	 * Persists a fresh profile, restores the search defaults, and blanks both caches so the load
	 * methods return empty collections. The GCM registration id is not touched.
	 */
	public void clearCache(){
		profileData =new ProfileAdvanceData();
		save();
		mPreferences.edit().putInt(SEARCH_DISTANCE, 25).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_DUE, true).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_0_6, true).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_6_12, true).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_12_24, true).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_24_60, true).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_60_108, true).commit();
		mPreferences.edit().putBoolean(SEARCH_CHILD_OLDER, true).commit();
		
		mPreferences.edit().putString(CACHE_CONVERSATIONS, "").commit();
		mPreferences.edit().putString(CACHE_MESSAGES, "").commit();
		 		
	}
	
	/**
	 * Date from when let's set of min age for user 
	 * @return Date from when let's set of min age for user 
	 */
	public static Calendar getStartBitrthDate() {
		
		// Starts from the current time, so only year, month and day are fixed; the time-of-day
		// fields keep the moment of the call.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 2000);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar;

	}
	
	/**
	 * Latest birth date allowed for a parent
	 * @return Latest birth date allowed for a parent
	 */
	public static Calendar getMaxBitrthDateForParent() {

		// Built like getStartBitrthDate, with the same time-of-day behaviour, but one year later.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 2001);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		return calendar;

	}
	
	/**
	 * Make a send feedback dialog
	 * @param context
	 */
	public void sendFeedback(Context context, String subject) {
		
		// Opens a mail-type share intent through a chooser. FLAG_ACTIVITY_NEW_TASK allows the call
		// to start from a context that is not an activity.
		Intent sendMail = new Intent();
		sendMail.setAction(Intent.ACTION_SEND);
		sendMail.setType("message/rfc822");
		sendMail.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		sendMail.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendMail.putExtra(Intent.EXTRA_TEXT, "");
		sendMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
        try {
        	context.startActivity(Intent.createChooser(sendMail, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can handle the intent, instead of letting the exception
            // escape.
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
		
	}
	
	/**
	 * For each incoming conversation, adds the unread count of every cached conversation with the
	 * same user id; incoming 2 plus cached 3 gives 5. The list passed in is changed in place and
	 * returned.
	 */
	public ArrayList<ConversationData> refreshUnreadedMessages(ArrayList<ConversationData> conversations) {
		
		ArrayList<ConversationData> cacheConversations = loadConversations();
		for (int i = 0; i < conversations.size(); i++) {
			for (int j = 0; j < cacheConversations.size(); j++) {
				if (conversations.get(i).user.id.equals(cacheConversations.get(j).user.id)) {
					ConversationData conversationData = conversations.get(i);
					conversationData.unreadedMessageCount += cacheConversations.get(j).unreadedMessageCount;
				}
				
			}
		}	
		
		return conversations;
	}	
	
	
	/**
	 * Uses one editor and a synchronous commit. getGCMregisterId returns an empty string when
	 * nothing was saved.
	 */
	public void saveGCMregisterId(String registrationId) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(GCM_REGISTED_ID, registrationId);
		editor.commit();
	}

	public String getGCMregisterId() {
		return mPreferences.getString(GCM_REGISTED_ID, "");
	}
}
