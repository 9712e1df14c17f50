package com.torvevan.app.service;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.torvevan.app.AccountManager;
import com.torvevan.app.singin.SearchRequesData;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * The app's calls to its REST server. Each one sends the session token in the auth_token header
 * and the request's JSON, and answers through InternalHttpResponceHandler, which parses the body
 * into the handler's type and deals with 401 and 422.
 */
public class AppService {

	private static final AsyncHttpClient sClient = new AsyncHttpClient();

	static {
		sClient.setTimeout(ServiceConstans.timeout);
	}

	public static Header[] wrapTokenToHeader(String token) {
		return new Header[] { new BasicHeader("auth_token", token) };
	}

	public static void authLogin(Context context, InternalAuthRequestData data, ResponseHandler<AuthResponseData> handler) {
		post(context, ServiceConstans.actionLogin, data, handler);
	}

	public static void authCreateAccount(Context context, InternalAuthRequestData data, ResponseHandler<AuthResponseData> handler) {
		post(context, ServiceConstans.actionCreateAccount, data, handler);
	}

	public static void forgotPassword(Context context, ForgotPasswordRequestData data, ResponseHandler<BaseResponce> handler) {
		post(context, ServiceConstans.actionForgotPassword, data, handler);
	}

	public static void getProfileValue(Context context, BaseAuthenticatedRequestData data, ResponseHandler<GetProfileResponceData> handler) {
		get(context, ServiceConstans.basePath + ServiceConstans.actionProfile, handler);
	}

	public static void setProfileValue(Context context, ProfileData data, ResponseHandler<BaseResponce> handler) {
		post(context, ServiceConstans.actionProfile, data, handler);
	}

	public static void uploadAvatar(Context context, UploadAvatarRequestData data, ResponseHandler<UploadAvatarResponceData> handler) {
		post(context, ServiceConstans.actionUploadAvatar, data, handler);
	}

	public static void addChild(Context context, ChildData data, ResponseHandler<AddChildResponseData> handler) {
		post(context, ServiceConstans.actionChild, data, handler);
	}

	public static void updateChild(Context context, ChildData data, ResponseHandler<BaseResponce> handler) {
		send(context, "PUT", ServiceConstans.actionChild, data, handler);
	}

	public static void getConversations(Context context, BaseAuthenticatedRequestData data, ResponseHandler<ConversationsResponceData> handler) {
		get(context, ServiceConstans.basePath + ServiceConstans.actionConversations, handler);
	}

	public static void getMessagesBefore(Context context, MessagesRequestData data, ResponseHandler<MessagesResponceData> handler) {
		get(context, ServiceConstans.basePath + ServiceConstans.actionMessageBefore
				.replace("{user_id}", data.userId).replace("{timestamp}", data.timestamp), handler);
	}

	public static void getUserById(Context context, UserRequestData data, ResponseHandler<GetUserResponceData> handler) {
		get(context, ServiceConstans.basePath + ServiceConstans.actionUserById.replace("{user_id}", data.userId), handler);
	}

	public static void linkUser(Context context, UserRequestData data, ResponseHandler<BaseResponce> handler) {
		post(context, ServiceConstans.actionLinkUser.replace("{user_id}", data.userId), data, handler);
	}

	public static void blockUser(Context context, UserRequestData data, ResponseHandler<BaseResponce> handler) {
		post(context, ServiceConstans.actionBlockUser.replace("{user_id}", data.userId), data, handler);
	}

	/**
	 * The first page, or the page that the last answer's next URL names.
	 */
	public static void search(Context context, SearchRequesData data, ResponseHandler<SearchResponceData> handler) {
		get(context, data.nextUrl != null ? data.nextUrl : ServiceConstans.basePath + ServiceConstans.actionSearch, handler);
	}

	public static void getSearchSettings(Context context, BaseAuthenticatedRequestData data, ResponseHandler<GetSearchSettingsData> handler) {
		get(context, ServiceConstans.basePath + ServiceConstans.actionSearchSettings, handler);
	}

	public static void setSearchSettings(Context context, SearchSettingsData data, ResponseHandler<GetSearchSettingsData> handler) {
		post(context, ServiceConstans.actionSearchSettings, data, handler);
	}

	public static void deleteProfile(Context context, BaseAuthenticatedRequestData data, ResponseHandler<BaseResponce> handler) {
		post(context, ServiceConstans.actionDeleteProfile, data, handler);
	}

	/**
	 * Signs in with a Facebook token (SocialAuthRequestData) or links it to the signed-in user
	 * (SocialConnect).
	 */
	public static void facebookInConnect(Context context, BaseAPIData data, ResponseHandler<SocialAuthResponceData> handler) {
		post(context, ServiceConstans.actionFacebookConnect, data, handler);
	}

	public static void linkedInConnect(Context context, BaseAPIData data, ResponseHandler<SocialAuthResponceData> handler) {
		post(context, ServiceConstans.actionLinkedinConnect, data, handler);
	}

	private static <T> void get(Context context, String url, ResponseHandler<T> handler) {
		sClient.get(context, url, wrapTokenToHeader(AccountManager.getToken()), null,
				new InternalHttpResponceHandler<T>(handler, context));
	}

	private static <T> void post(Context context, String action, BaseAPIData data, ResponseHandler<T> handler) {
		send(context, "POST", action, data, handler);
	}

	private static <T> void send(Context context, String method, String action, BaseAPIData data, ResponseHandler<T> handler) {
		String url = ServiceConstans.basePath + action;
		try {
			StringEntity entity = new StringEntity(data.toJsonString(), "UTF-8");
			Header[] headers = wrapTokenToHeader(AccountManager.getToken());
			InternalHttpResponceHandler<T> responceHandler = new InternalHttpResponceHandler<T>(handler, context);
			if (method.equals("PUT")) {
				sClient.put(context, url, headers, entity, ServiceConstans.requestContentType, responceHandler);
			} else {
				sClient.post(context, url, headers, entity, ServiceConstans.requestContentType, responceHandler);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.onFailure(null);
		}
	}
}
