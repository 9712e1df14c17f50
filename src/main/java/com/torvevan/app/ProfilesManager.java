package com.torvevan.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.GetUserResponceData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.UserRequestData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Other parents' profiles, fetched by id and kept for reuse, and the age and distance texts the
 * screens show.
 */
public class ProfilesManager {

	private static final double METERS_IN_MILE = 1609.344;

	private static ProfilesManager mInstance;

	private HashMap<String, ProfileAdvanceData> mProfiles = new HashMap<>();

	private ProfilesManager() {
	}

	public static ProfilesManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ProfilesManager();
		}
		return mInstance;
	}

	/**
	 * Answers with the profile already held unless refresh asks for a fresh copy from the server.
	 */
	public void getUserProfileById(Context context, String userId,
			final ResponseHandler<ProfileAdvanceData> handler, boolean refresh) {
		ProfileAdvanceData profile = mProfiles.get(userId);
		if (profile != null && !refresh) {
			handler.onSuccess(profile);
			return;
		}
		UserRequestData requestData = new UserRequestData();
		requestData.userId = userId;
		AppService.getUserById(context, requestData, new ResponseHandler<GetUserResponceData>(GetUserResponceData.class) {

			@Override
			public void onSuccess(GetUserResponceData responce) {
				mProfiles.put(responce.profile.id, responce.profile);
				handler.onSuccess(responce.profile);
			}

			@Override
			public void onFailure(BaseResponce responce) {
				handler.onFailure(responce);
			}
		});
	}

	/**
	 * Age from a yyyyMMdd birth date: whole years for a parent ("parent"), months under a year for
	 * a child, "due" for a date to come, "" for no date. An empty suffix gives the short form
	 * ("34 yrs", "5 mos"), any other the long form plus the suffix ("34 years old").
	 */
	public static String calculationAge(String dob, String suffix, String type) {
		if (dob == null || dob.isEmpty()) {
			return "";
		}
		Calendar birth = Calendar.getInstance();
		try {
			birth.setTime(new SimpleDateFormat("yyyyMMdd", Locale.UK).parse(dob));
		} catch (ParseException e) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		if (birth.after(now)) {
			return "due";
		}
		int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
				+ now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
		if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
			months--;
		}
		boolean shortForm = suffix == null || suffix.isEmpty();
		if (!"parent".equals(type) && months < 12) {
			return shortForm ? months + (months == 1 ? " mo" : " mos")
					: months + (months == 1 ? " month" : " months") + suffix;
		}
		int years = months / 12;
		return shortForm ? years + (years == 1 ? " yr" : " yrs")
				: years + (years == 1 ? " year" : " years") + suffix;
	}

	/**
	 * Miles to one decimal, e.g. 3218.7 m is 2.0 mi; no distance is 0.
	 */
	public static double getMilesFromMeters(Double meters) {
		if (meters == null) {
			return 0;
		}
		return Math.round(meters / METERS_IN_MILE * 10) / 10.0;
	}

	public static Double getMetersFromMiles(Double miles) {
		return miles * METERS_IN_MILE;
	}

	public static Intent getOpenLinkIntent(String link) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}
}
