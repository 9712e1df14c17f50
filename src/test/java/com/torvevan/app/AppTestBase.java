package com.torvevan.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torvevan.app.datamanager.OnBoardingManager;
import com.torvevan.app.datamanager.ParentsProfileManager;
import com.torvevan.devicestubs.ContactsStubProvider;
import com.torvevan.devicestubs.MediaStubProvider;
import com.torvevan.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the stub server started in-process: the app's
 * singletons start afresh for every test, and helpers wait for the server's answers on the main
 * looper and follow the screens the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final StubServer SERVER = StubServer.start(0);

    static {
        pointAppAtServer();
    }

    /** The app reads these once per Robolectric environment, each of which has its own server. */
    private static void pointAppAtServer() {
        System.setProperty("api.base.url", SERVER.baseUrl());
        System.setProperty("linkedin.oauth.url", SERVER.baseUrl() + "/oauth/v2");
    }

    @Before
    public void resetApp() throws Exception {
        pointAppAtServer();
        SERVER.reset();
        clearStatics(ChatsManager.class, UserProfileManager.class, ProfilesManager.class, OnBoardingManager.class,
                ParentsProfileManager.class, NotificationMenager.class, PNApplication.class,
                com.torvevan.app.singin.SetupChildActivity.class, com.torvevan.app.singin.SetupProfileActivity.class,
                com.torvevan.app.datamanager.CroppingImage.class, com.facebook.Session.class);
        AccountManager.loadToken(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStubProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopPolling() {
        ChatsManager.getInstance(RuntimeEnvironment.getApplication()).longPollingDisconnect();
    }

    /** Sets the mutable static fields of the classes back to their defaults. */
    private static void clearStatics(Class<?>... classes) throws Exception {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    field.set(null, kind == boolean.class ? Boolean.FALSE : kind == int.class ? Integer.valueOf(0) : null);
                }
            }
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the activity of the intent and runs it to the resumed state. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows the next screen that the activity starts. */
    protected static <T extends Activity> T follow(Activity activity) throws Exception {
        return launch(nextStarted(activity));
    }

    protected static Intent launcherIntent() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(intent);
        return intent;
    }

    /** The texts of the shown TextViews under the view. */
    protected static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static String uniqueEmail() {
        return "parent-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** Calls the stub server as another client would; returns the JSON answer. */
    protected static JsonNode api(String method, String path, String token, Object body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("auth_token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return JSON.readTree(in);
    }

    protected static ObjectNode json(Object... keysAndValues) {
        ObjectNode node = JSON.createObjectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.putPOJO((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return node;
    }

    /** Creates an account through the server's API and returns its token. */
    protected static String createAccount(String email, String password) throws Exception {
        return api("POST", "/api/create-account", null, json("user_name", email, "password", password))
                .get("auth_token").asText();
    }

    /**
     * Creates a parent with a name, a home postcode and one child born on childDob (yyyyMMdd);
     * returns the token.
     */
    protected static String createParent(String firstName, String postcode, String childDob) throws Exception {
        String token = createAccount(uniqueEmail(), "secret1");
        api("POST", "/api/profile", token, json("first_name", firstName, "last_name", "Parent",
                "last_name_private", false, "dob", "19850101", "dob_private", false, "gender", "Female",
                "home_postcode", postcode, "home_private", false, "headline", "Teacher"));
        api("POST", "/api/profile/child", token, json("name", firstName + " Junior", "dob", childDob,
                "is_public", true, "gender", "Male"));
        return token;
    }

    protected static String userId(String token) throws Exception {
        return api("GET", "/api/profile", token, null).get("profile").get("id").asText();
    }

    /** Signs the app in with the token, as a saved session would be. */
    protected static void signInApp(String token) {
        AccountManager.saveToken(RuntimeEnvironment.getApplication(), token);
    }
}
