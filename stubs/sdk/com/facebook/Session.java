// Plain stand-in for the Facebook SDK's Session (the real sign-in service cannot be had here).
// Opening succeeds at once for one Facebook user per process, whose access token never changes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

public class Session {

    /** Called when the session's state changes. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** One Facebook user on this device: the same token for the whole process. */
    private static final String ACCESS_TOKEN = "fb-" + UUID.randomUUID();

    private static Session sActiveSession;

    private SessionState mState = SessionState.CLOSED;

    private Session() {
    }

    /**
     * Makes an opened session the active one and reports OPENED to the callback straight away.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        Session session = new Session();
        session.mState = SessionState.OPENED;
        synchronized (Session.class) {
            sActiveSession = session;
        }
        if (callback != null) {
            callback.call(session, SessionState.OPENED, null);
        }
        return session;
    }

    /** The last session opened, or null before any was opened. */
    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return isOpened() ? ACCESS_TOKEN : null;
    }

    /** Nothing to finish here, as opening never leaves the app; always returns true. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        return true;
    }
}
