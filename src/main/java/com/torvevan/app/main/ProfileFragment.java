/*
 * Shows the signed-in user's profile, taken from the profileData held by UserProfileManager, and
 * lets the user link Facebook or LinkedIn, invite contacts, or open the home postcode in a map.
 * onCreateView binds the views, and onStart and onResume both draw the cached profile through
 * setData. A social token comes either from the Facebook session callback or from the LinkedIn
 * activity result under request code 2502. The matching sendXCredentials method posts the token
 * with the device id and blocks touches on the window. The shared mHandler then stores the
 * returned auth token, calls updateProfile to fetch, save and redraw the profile, and unblocks
 * touches.
 */
package com.torvevan.app.main;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvevan.app.AccountManager;
import com.torvevan.app.DeviceManager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.ProfilesManager;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseAuthenticatedRequestData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.GetProfileResponceData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.SocialAuthResponceData;
import com.torvevan.app.service.SocialConnect;
import com.torvevan.app.singin.LinkedInActivity;
import com.torvevan.app.uicontrols.ProfileImage;
import com.torvevan.app.uicontrols.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * A single click listener serves four views: the postcode, the invite button and the two connect
 * buttons.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onStart. onResume and the postcode click read profileData through it, and both
     * of those run only after onStart in the fragment lifecycle.
     */
    private UserProfileManager mUserManager;

    private ProfileImage mImgUserPhoto;
    private TextView mTxtName;
    private TextView mTxtProfession;
    private TextView mTxtDescription;
    private TextView mTxtPostCode;
    private Button mBtnFacebook;
    private Button mBtnLinkedIn;
    private TextView mTxtChildrens;

    /**
     * Shared by the Facebook and LinkedIn connect requests. Both callbacks clear
     * FLAG_NOT_TOUCHABLE, which sendFacebookCredentials and sendLinkedInCredentials set, so touch
     * input comes back whether the request succeeds or fails.
     */
    private ResponseHandler<SocialAuthResponceData> mHandler = new ResponseHandler<SocialAuthResponceData>(
            SocialAuthResponceData.class) {

        @Override
        public void onSuccess(SocialAuthResponceData responce) {
            // The new auth token is stored before the profile refresh is requested.
            AccountManager.saveToken(getActivity(), responce.authToken);
            updateProfile();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        public void onFailure(BaseResponce responce) {
            // On failure only touch input is restored; the profile is not refreshed, so the
            // connect buttons stay as they were.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        mImgUserPhoto = (ProfileImage) rootView.findViewById(R.id.profile_image);
        mTxtName = (TextView) rootView.findViewById(R.id.profile_name);
        // Although it is bound to the profile_age view, this field shows the headline, the age, or
        // both (see setData).
        mTxtProfession = (TextView) rootView.findViewById(R.id.profile_age);
        mTxtDescription = (TextView) rootView.findViewById(R.id.profile_description);
        mTxtPostCode = (TextView) rootView.findViewById(R.id.profile_user_postcode);
        // Tapping the postcode opens a map search; see the profile_user_postcode case in onClick.
        mTxtPostCode.setOnClickListener(this);
        mTxtChildrens = (TextView) rootView.findViewById(R.id.profile_child_info);

        Button btnInviteFriends = (Button) rootView.findViewById(R.id.profile_invite_friends);
        btnInviteFriends.setOnClickListener(this);
        mBtnFacebook = (Button) rootView.findViewById(R.id.profile_facebook_connect);
        mBtnFacebook.setOnClickListener(this);
        mBtnLinkedIn = (Button) rootView.findViewById(R.id.profile_linkedin_connect);
        mBtnLinkedIn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mUserManager = UserProfileManager.getInstance(getActivity());
        // First draw of the cached profile; onResume draws it again right after this on every
        // start.
        setData(mUserManager.profileData);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((PNApplication) getActivity().getApplication()).sendGA("Profile screen");
        // Clearing the image loader's memory cache makes the photo drawn next get loaded again
        // instead of coming from memory.
        ImageLoader.getInstance().clearMemoryCache();
        setData(mUserManager.profileData);
    }

    /*
     * set user data on screen
     */
    public void setData(ProfileAdvanceData profileData) {
        // A null profile leaves every view as it is, with whatever it last showed.
        if (profileData != null) {
            mImgUserPhoto.setImage(profileData.picture, profileData.firstName);

            // Name rules: with firstName "Anna" and lastName "Lee" the text is "Anna Lee"; it is
            // only "Anna" when lastNamePrivate is set or lastName is null. An empty firstName
            // hides the name view even when a last name exists.
            if (profileData.firstName != null && !profileData.firstName.equals("")) {
                if (profileData.lastNamePrivate) {
                    mTxtName.setText(profileData.firstName);
                } else {
                    mTxtName.setText(profileData.lastName == null ? profileData.firstName
                            : profileData.firstName + " " + profileData.lastName);
                }
                mTxtName.setVisibility(View.VISIBLE);
            } else {
                mTxtName.setVisibility(View.GONE);
            }

            // A missing dob_private flag is treated as private, and true is written back into the
            // shared profile object.
            if (profileData.dob_private == null) {
                profileData.dob_private = true;
            }
            // With a headline, the age is appended only when the dob is public and non-empty, for
            // example "Teacher, " followed by the calculated age. With no headline, the age alone
            // is shown when the dob is public. Otherwise the view is hidden.
            if (profileData.headline != null && !profileData.headline.equals("")) {
                if (!profileData.dob_private && profileData.dob != null && !profileData.dob.equals("")) {
                    String age = ProfilesManager.calculationAge(profileData.dob, " old", "parent");
                    mTxtProfession.setText(profileData.headline + ", " + age);
                } else {
                    mTxtProfession.setText(profileData.headline);
                }
                mTxtProfession.setVisibility(View.VISIBLE);
            } else if (!profileData.dob_private) {
                mTxtProfession.setText(ProfilesManager.calculationAge(profileData.dob, " old", "parent"));
                mTxtProfession.setVisibility(View.VISIBLE);
            } else {
                mTxtProfession.setVisibility(View.GONE);
            }

            if (profileData.description != null && !profileData.description.equals("")) {
                mTxtDescription.setVisibility(View.VISIBLE);
                mTxtDescription.setText(profileData.description);
            } else {
                mTxtDescription.setVisibility(View.GONE);
            }

            // Each child becomes one line: "name, age" when isPublic is set, otherwise "gender,
            // age". Every line ends in "\n", so two children give two lines plus a trailing
            // newline.
            if (profileData.childs == null || profileData.childs.size() == 0) {
                mTxtChildrens.setVisibility(View.GONE);
            } else {
                String childrens = "";
                for (int i = 0; i < profileData.childs.size(); i++) {
                    String age = ProfilesManager.calculationAge(profileData.childs.get(i).dob, " old", "");
                    if (profileData.childs.get(i).isPublic) {

                        childrens = childrens.concat(profileData.childs.get(i).name + ", " + age + "\n");
                    } else {
                        childrens = childrens.concat(profileData.childs.get(i).gender + ", " + age + "\n");
                    }
                }
                mTxtChildrens.setVisibility(View.VISIBLE);
                mTxtChildrens.setText(childrens);
            }

            // The postcode shows only when it is non-empty and homePrivate is false.
            if (profileData.homePostcode == null || profileData.homePostcode.equals("")) {
                mTxtPostCode.setVisibility(View.GONE);
            } else {
                if (!profileData.homePrivate) {
                    mTxtPostCode.setVisibility(View.VISIBLE);
                    mTxtPostCode.setText(profileData.homePostcode);
                } else {
                    mTxtPostCode.setVisibility(View.GONE);
                }
            }

            setSocialBtnVisible(profileData);
        }
    }

    /**
     * Hides each connect button once its account is linked. It also hides the LinkedIn button's
     * parent view when both accounts are linked, and shows that parent again otherwise.
     */
    public void setSocialBtnVisible(ProfileAdvanceData profileData) {
        if (profileData.hasFacebook) {
            mBtnFacebook.setVisibility(View.GONE);
        } else {
            mBtnFacebook.setVisibility(View.VISIBLE);
        }

        if (profileData.hasLinkedin) {
            mBtnLinkedIn.setVisibility(View.GONE);
        } else {
            mBtnLinkedIn.setVisibility(View.VISIBLE);
        }

        if (profileData.hasLinkedin && profileData.hasFacebook) {
            ((View) mBtnLinkedIn.getParent()).setVisibility(View.GONE);
        } else {
            ((View) mBtnLinkedIn.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the profile and replaces the manager's profileData with it. It then saves that data
     * and redraws the screen. A failed fetch is ignored, so the screen keeps the older data.
     */
    private void updateProfile() {
        AppService.getProfileValue(getActivity(), new BaseAuthenticatedRequestData(),
                new ResponseHandler<GetProfileResponceData>(GetProfileResponceData.class) {

                    @Override
                    public void onSuccess(GetProfileResponceData responce) {
                        UserProfileManager profileManager = UserProfileManager.getInstance(getActivity());

                        profileManager.profileData = responce.profile;
                        profileManager.save();
                        setData(profileManager.profileData);
                        setSocialBtnVisible(profileManager.profileData);
                    }

                    @Override
                    public void onFailure(BaseResponce responce) {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; unknown ids do nothing.
        switch (v.getId()) {
            case R.id.profile_invite_friends:
                Intent inviteContact = new Intent(getActivity(), SelectContactsActiivity.class);
                startActivity(inviteContact);
                break;
            case R.id.profile_facebook_connect:
                ((PNApplication) getActivity().getApplication()).sendGA("Facebook screen");
                loginWithFacebook();
                break;
            case R.id.profile_linkedin_connect:
                linkedInLogin();
                break;
            case R.id.profile_user_postcode:
                // The map query is built from the profile held in the manager, not from the text
                // in the view.
                ProfileAdvanceData currentProfile = mUserManager.profileData;
                // The map query uses the geo display text, or the postcode shown on screen while
                // the profile has no geo data.
                Uri uri = Uri.parse("http://maps.google.co.in/maps?q=" + Uri.encode(currentProfile.geo != null
                        ? currentProfile.geo.display : currentProfile.homePostcode));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void loginWithFacebook() {
        // Permissions requested when the Facebook session opens. The true argument allows the
        // login UI to appear.
        List<String> permission = Arrays.asList("email", "read_friendlists", "public_profile");

        Session.openActiveSession(getActivity(), true, permission, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // The callback acts only once the session is open. Other states do nothing,
                // including a closed session or one that came with an exception.
                if (session.isOpened()) {
                    sendFacebookCredentials(session.getAccessToken());
                }
            }
        });
    }

    private void linkedInLogin() {
        Intent intent = new Intent(getActivity(), LinkedInActivity.class);
        // Request code 2502 is matched in onActivityResult to receive the LinkedIn token.
        startActivityForResult(intent, 2502);
    }

    /**
     * Sends the Facebook token with this device's id. Touches on the window stay blocked until
     * mHandler gets a response.
     */
    private void sendFacebookCredentials(String fbToken) {
        SocialConnect data = new SocialConnect();
        data.authToken = fbToken;
        data.clientId = DeviceManager.getDeviceId(getActivity());

        AppService.facebookInConnect(getActivity(), data, mHandler);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Works like sendFacebookCredentials but calls the LinkedIn endpoint, and its response goes to
     * the same mHandler.
     */
    private void sendLinkedInCredentials(String linkedInToken) {
        SocialConnect data = new SocialConnect();
        data.authToken = linkedInToken;
        data.clientId = DeviceManager.getDeviceId(getActivity());

        AppService.linkedInConnect(getActivity(), data, mHandler);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2502:
                // Only a result code of 1 is acted on. That is the value of
                // Activity.RESULT_FIRST_USER, while RESULT_OK is -1. Any other code, a cancel
                // included, sends nothing.
                if (resultCode == 1) {
                    sendLinkedInCredentials(data.getStringExtra("access_token"));
                }
                break;

            default:
                break;
        }
    }

}
