/*
 * Static helpers for the account tests: start runs the stub server and points the app at it, while
 * url keeps the address that signUp and get build on, so start must come first. signUpInApp fills
 * in SignupActivity itself, using captcha to wait for the code the app fetched, and leaves the app
 * signed in. signUp and get talk to the server directly for other users. answer and find fill in
 * and confirm the latest AlertDialog.
 */
package com.jalbeza.user;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalbeza.bible.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the account tests: the stub server on 127.0.0.1 and the waits on its answers. */
public class ServerSupport {
    /**
     * Set by start and read by signUp and get.
     */
    public static String url;

    /** Starts an empty server and points the app at it; stop it with server.stop(0). */
    public static HttpServer start() {
        StubServer.reset();
        HttpServer server = StubServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // This is the same preference key ForumServer uses, so the app reads its server from here.
        prefs("BIBLE").edit().putString("server_url", url).commit();
        return server;
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked after each idle, so callbacks from finished requests run first,
        // and the assertion fails once 10 s have passed.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for a captcha image not yet used and answers its code. */
    public static String captcha(View screen) {
        String[] code = new String[1];
        waitFor(() -> {
            // The captcha id is read again on each pass, because the app may fetch and save a new
            // captcha while the test waits.
            code[0] = StubServer.captchaCode(prefs("captcha").getString("captchaId", ""));
            // Waits until both a code is known for that id and the image is on screen.
            return code[0] != null && ((ImageView) screen.findViewById(R.id.iv_captcha)).getDrawable() != null;
        });
        return code[0];
    }

    public static void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Signs up through SignupActivity, which leaves the app signed in. */
    public static SignupActivity signUpInApp(String email, String password) {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        type(screen, R.id.et_captcha, captcha(screen));
        type(screen, R.id.et_email, email);
        type(screen, R.id.et_password, password);
        type(screen, R.id.et_password2, password);
        screen.findViewById(R.id.btn_signup).performClick();
        // A positive user_id is stored only once the app has handled the sign-up answer.
        waitFor(() -> prefs("user").getLong("user_id", 0) > 0);
        return activity;
    }

    /** The session cookie the app keeps for the server. */
    public static String appCookie() {
        // Takes the first cookie in the stored set; this fails if the app has stored none.
        return prefs("127.0.0.1").getStringSet("cookie", null).iterator().next();
    }

    /** Signs up another user straight at the server; answers the session cookie. */
    public static String signUp(String email) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/captcha/").openConnection();
        String id = c.getHeaderField("Captcha-Id");
        // The server receives the hex MD5 digest of "secret" as the password, not the plain text.
        String pw = DigestUtils.md5Hex("secret");
        // The query is built by hand without URL encoding, so the email and other values must
        // already be URL-safe.
        c = (HttpURLConnection) new URL(url + "/user/signup?CaptchaId=" + id + "&Captcha=" + StubServer.captchaCode(id)
                + "&Email=" + email + "&Password=" + pw + "&Password2=" + pw).openConnection();
        // Reading the header sends the request; the body is never read.
        return c.getHeaderField("Set-Cookie");
    }

    /** GET with the cookie; answers the body. */
    public static String get(String path, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Types the text (if any) into the latest dialog's first text field and presses OK. */
    public static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null, nothing is typed, so the dialog is only confirmed.
        if (text != null) find(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * A depth-first search: it returns the first EditText in pre-order, or null if the tree has
     * none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
