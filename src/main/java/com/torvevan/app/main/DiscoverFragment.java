/*
 * Drives the map screen with a search button. It polls until the map exists, locks its controls
 * and centres it on the profile's home location. An intro animation keeps the button unclickable
 * until it ends. With a network connection, a search tap plays a button animation and then a
 * pulsing red ring, and the request goes out 700 ms after the pulse begins. Results are stored in
 * ParentsProfileManager before SuggestedParentsActivity opens, and a failure shows a toast and
 * resets the button. The canSearch flag keeps requests from overlapping, and onStart resets it
 * together with the animation state.
 */
package com.torvevan.app.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.datamanager.ParentsProfileManager;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.GeoData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.SearchResponceData;
import com.torvevan.app.singin.SearchRequesData;
import com.torvevan.app.suggestedparents.SuggestedParentsActivity;
import com.torvevan.app.uicontrols.Circle;

public class DiscoverFragment extends Fragment implements View.OnClickListener {
	private GoogleMap mMap;
	private Activity mCurrentActivity;
	/**
	 * The postcode the map was last centred for, so the camera moves only when it changes.
	 */
	private String currentPostcode;
	
	private View mViewCenter;
	private Button mBtnSearch;
	private TextView mTxtSearch;
	
	private Circle mCircleView;
	private View mViewRedProgress;
	/**
	 * False from the moment a request is sent until onSuccess or onFailure runs, and reset on
	 * every onStart.
	 */
	private boolean canSearch = true;
	/**
	 * Stays false through the first onStart so the intro animation can play, and becomes true
	 * there; every later onStart restores the idle button and text.
	 */
	boolean isCleanAnimation = false;
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		
		public void onAnimationEnd(Animation animation) {
		}
	};
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_discover, container, false);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		// The map lookup runs later on a handler, so the MapFragment can be found even though this
		// view is not attached yet.
		setUpMapIfNeeded();
		
		// The centre square is 87.5% of the screen width, capped by the height left after 125 dp
		// of reserved space and 180 dp of padding. At 1080x1776 with density 3: w = 945, height =
		// 1776 - 375 = 1401, and 1401 - 540 = 861 < 945, so the square is 861 px.
		float width = dm.widthPixels;
		int w = (int) (width * 0.875f);
		
		View centerLayout = rootView.findViewById(R.id.center_layout);
		float density = dm.density;
		int height = dm.heightPixels;
		height -= 25 * density;
		height-=100*density;
		int paddings = (int) (180 * density);
		if (height - paddings < w)
		{
			w = height - paddings;
		}
		ViewGroup.LayoutParams params = centerLayout.getLayoutParams();
		params.width = w;
		params.height = w;
		centerLayout.setLayoutParams(params);
		
		mBtnSearch = (Button)rootView.findViewById(R.id.btn_discover_search);
		mBtnSearch.setOnClickListener(this);
		mViewCenter = rootView.findViewById(R.id.view1);
		mTxtSearch = (TextView) rootView.findViewById(R.id.txt_search);
		mCircleView =  (Circle) rootView.findViewById(R.id.circle_view);
		mViewRedProgress = rootView.findViewById(R.id.red_animation_view);
		
		// Must come after the views above are found, because it uses mBtnSearch and mViewCenter.
		startMapAnimation();
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		canSearch = true;
		if (isCleanAnimation) {
			mTxtSearch.setVisibility(View.VISIBLE);
			mBtnSearch.clearAnimation();
			mViewRedProgress.clearAnimation();
		}
		else isCleanAnimation = true;
		
	}
	
	private void setUpMapIfNeeded() {
		// Bound to the thread calling onCreateView, so the polling runs on the UI thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) return; // the main screen is gone, so the poll stops
				if (mMap == null) {
					mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
				}
				if (mMap != null) {
					// Drops any pending retry once the map is available.
					handler.removeCallbacksAndMessages(null);
					mMap.getUiSettings().setZoomControlsEnabled(false);
					mMap.getUiSettings().setAllGesturesEnabled(false);
					initMapPosition();
				}
				else {
					// Retries every 500 ms until getMap returns a map.
					handler.postDelayed(this, 500);
				}
			}
		}, 500);
	}
	
	/**
	 * Does nothing without a profile or a map. The first call records the home postcode and
	 * scrolls. Later calls scroll only when a non-null home postcode differs from the recorded
	 * one. If the first call sees a null postcode, currentPostcode stays null and the next call
	 * scrolls again.
	 */
	public void initMapPosition()
	{
		// Uses the activity recorded in onAttach or onCreate, not getActivity().
		ProfileAdvanceData profile = UserProfileManager.getInstance(mCurrentActivity).profileData;
		if (profile!=null)
		{
			if (mMap != null) {
				if (currentPostcode == null) {
					currentPostcode = profile.homePostcode;
					scrollToLocation(profile.geo);
				}
				if (profile.homePostcode != null) {
					if (!currentPostcode.equals(profile.homePostcode))  {
						currentPostcode = profile.homePostcode;
						scrollToLocation(profile.geo);
					}
				}
			}
		}
	}
	
	private void scrollToLocation(GeoData geoData) {
		if (geoData != null) {
			if (mMap != null) {
				LatLng latLng = new LatLng(geoData.lat, geoData.lng);
				// Jumps to zoom 10 at once, then animates to zoom 15 over 2000 ms.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
				mMap.animateCamera( CameraUpdateFactory.zoomTo( 15 ), 2000, null );
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    this.mCurrentActivity = this.getActivity();
	}

	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
	    this.mCurrentActivity = activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_discover_search:
			// Without a network connection the button is only put back into its idle state.
			if (ActionBarActivity.isNetworkAvailable(getActivity())) {
				startSearchAnimation();
			} else {
				animationToNormalState();
			}
			break;
		}
	}
	
	/**
	 * The text is hidden and the button disabled until a result or onStart restores them. Because
	 * fill-after is set, the button holds its last frame after the start animation.
	 */
	private void startSearchAnimation(){
		mTxtSearch.setVisibility(View.GONE);
		mBtnSearch.setClickable(false);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bnt_search_start_anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				AnimationSet animationSet = createAnimationSet();
				animationSet.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						// The request is sent 700 ms after the pulsing starts, and only when no
						// search is already running and the main screen is still there.
						mBtnSearch.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (canSearch && isAdded()) search();
							}
						}, 700);
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
					}
				});
				mViewRedProgress.startAnimation(animationSet);
			}
		});
		anim.setFillAfter(true);
		mBtnSearch.startAnimation(anim);
	}
	
	/**
	 * Scales the red view around its own centre, with the pivot in pixels, from its size up to the
	 * circle's. With widths of 100 and 300 px it grows 1 to 3 about (50, 50) while fading from
	 * 0.27 to 0 every 1500 ms. It keeps repeating until clearAnimation is called.
	 */
	private AnimationSet createAnimationSet(){
		// false lets each child animation keep its own interpolator.
		AnimationSet animationSet = new AnimationSet(false);
		
		float from = mViewRedProgress.getMeasuredWidth();
		float to = mCircleView.getMeasuredWidth();
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, to / from, 1, to / from, from / 2, from / 2);
		scaleAnimation.setRepeatMode(Animation.INFINITE);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setDuration(1500);
		animationSet.addAnimation(scaleAnimation);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.27f, 0);
		alphaAnimation.setRepeatMode(Animation.INFINITE);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setDuration(1500);
		animationSet.addAnimation(alphaAnimation);
		
		return animationSet;
	}
	
	/**
	 * Clearing both animations stops the endless pulse and the button's filled-after frame.
	 */
	private void animationToNormalState(){
		mViewRedProgress.clearAnimation();
		mTxtSearch.setVisibility(View.VISIBLE);
		mBtnSearch.clearAnimation();
		mBtnSearch.setClickable(true);
	}
	
	private void search(){
		// Set before the call so the 700 ms delayed start cannot send a second request.
		canSearch = false;
		// Sent with no fields set here.
		SearchRequesData searchData = new SearchRequesData();
		AppService.search(getActivity().getApplicationContext(), searchData, new ResponseHandler<SearchResponceData>(SearchResponceData.class) {
			
			public void onSuccess(SearchResponceData responce) {
				// Reset before the isAdded check, so the flag recovers even if the screen has
				// gone.
				canSearch = true;
				if (!isAdded()) return; // the main screen is gone, so nothing opens
				// Both branches clear the stored profiles and open SuggestedParentsActivity. Only
				// a non-empty result stores users and the next-page URL. The pulse keeps running,
				// and onStart clears it when this fragment starts again.
				if (responce.users.size() == 0) {
					ParentsProfileManager.sharedInstance().clean();
					Intent intent = new Intent(getActivity(), SuggestedParentsActivity.class);
					startActivity(intent);
					mBtnSearch.setClickable(true);
				} else {
					ParentsProfileManager.sharedInstance().clean();
					ParentsProfileManager.sharedInstance().addProfiles(responce.users);
					ParentsProfileManager.sharedInstance().setNextUrl(responce.next);
					Intent intent = new Intent(getActivity(), SuggestedParentsActivity.class);
					startActivity(intent);
					
					mBtnSearch.setClickable(true);
					
				}
			}
			
			public void onFailure(BaseResponce responce) {
				canSearch = true;
				if (!isAdded()) return;
				// The response may be null, and then no toast is shown.
				if (responce != null) {
					Toast.makeText(getActivity().getApplicationContext(), responce.description, Toast.LENGTH_LONG).show();
				}
				animationToNormalState();
			}
		});
	}
	
	/**
	 * The button stays unclickable through the intro. Its start animation begins after a 1200 ms
	 * offset. When it ends, the centre view scales up to 3x around its middle over 1000 ms, the
	 * circle animation starts together with it, and the button becomes clickable when it finishes.
	 */
	private void startMapAnimation(){
		mBtnSearch.setClickable(false);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bnt_start_anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation anim = new ScaleAnimation(1.0f, 3.0f, 1f, 3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						mCircleView.startAnimation();
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						mBtnSearch.setClickable(true);
					}
				});
				anim.setDuration(1000);
				anim.setFillAfter(true);
				mViewCenter.startAnimation(anim);
			}
		});
		anim.setStartOffset(1200);
		mBtnSearch.startAnimation(anim);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((PNApplication)getActivity().getApplication()).sendGA("Map screen");
	}
}
