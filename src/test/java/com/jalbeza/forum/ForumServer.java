package com.jalbeza.forum;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.bible.R;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The stub server started for each test (the app pointed at it), users made through it, waiting for answers. */
public class ForumServer extends ExternalResource {
    private HttpServer server;
    public String url;
    /**
     * The Set-Cookie header of the most recent call, or null if that answer set none; shared
     * between call and signUp.
     */
    private String lastCookie;

    @Override
    protected void before() {
        StubServer.reset();
        // Port 0 lets the system pick a free port, so the real port is read back from the bound
        // address on the next line.
        server = StubServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit writes synchronously, so the URL is stored before any activity built in the test
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("server_url", url).commit();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Calls the server as the user of the cookie (null: nobody); kv are field names and values. */
    public JSONObject call(String cookie, String path, Object... kv) throws Exception {
        StringBuilder query = new StringBuilder("?");
        // Pairs are read two at a time, and an odd trailing key is dropped; for example kv =
        // ("id", 5, "x") gives "?id=5&". Only values are URL-encoded, a trailing '&' is left, and
        // with no kv the query is just "?".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            query.append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), StandardCharsets.UTF_8)).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url + path + query).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // Reading the body is what sends the request; the cookie must be read afterwards, once the
        // answer is in.
        byte[] body = c.getInputStream().readAllBytes();
        lastCookie = c.getHeaderField("Set-Cookie");
        return JSONValue.optParseJSONObject(body);
    }

    /** Signs a new user up with the captcha code the server drew; returns its cookie. */
    public String signUp(String email) throws Exception {
        // Reading the header sends the request, and the server's Captcha-Id ties the drawn code to
        // this sign-up; the body is then drained and ignored.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/captcha/").openConnection();
        String id = c.getHeaderField("Captcha-Id");
        c.getInputStream().readAllBytes();
        // call stores this answer's Set-Cookie in lastCookie, which is the new user's session.
        call(null, "/user/signup", "CaptchaId", id, "Captcha", StubServer.captchaCode(id), "Email", email, "Password", "p", "Password2", "p");
        return lastCookie;
    }

    /** Signs a new user up and keeps it in the app as SigninActivity and HttpUtil do; returns its cookie. */
    public String signInApp(String email) throws Exception {
        String cookie = signUp(email);
        Context app = RuntimeEnvironment.getApplication();
        // optLong yields 0 if the profile has no user_id.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putLong("user_id", call(cookie, "/user/profile").optLong("user_id")).commit();
        // The app keeps cookies in a preferences file named after the server host.
        app.getSharedPreferences("127.0.0.1", Context.MODE_PRIVATE).edit().putStringSet("cookie", Set.of(cookie)).commit();
        return cookie;
    }

    /** The row at position bound into a new holder, as the list binds the rows it shows. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is made and bound directly, not attached to the list, so it reflects the
        // adapter's data even for rows off screen or before layout.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Binds the row and clicks its view id; returns the row. */
    public static RecyclerView.ViewHolder click(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = row(list, position);
        holder.itemView.findViewById(id).performClick();
        return holder;
    }

    public static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** Writes the content into the write_comment_layout dialog shown last and saves it. */
    public static void save(String content) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_content)).setText(content);
        dialog.findViewById(R.id.note_save).performClick();
    }

    /** Idles the main looper until done holds (the app's answers arrive on OkHttp threads). */
    public static void waitFor(BooleanSupplier done) {
        // Gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled before each check, so callbacks posted by finished requests run
        // before done is tested again.
        for (ShadowLooper.idleMainLooper(); !done.getAsBoolean(); ShadowLooper.idleMainLooper()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep lets the background request threads progress between idles.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A last idle runs anything the final callback posted.
        ShadowLooper.idleMainLooper();
    }
}
