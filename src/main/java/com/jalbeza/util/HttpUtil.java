/*
 * Sends HTTP requests with OkHttp and hands the results to callbacks that run on OkHttp's
 * background thread, not the UI thread. requestAsync is the core. It replays cookies kept in a
 * SharedPreferences file named after the request's host, and after a 200 reply it overwrites them
 * with the reply's Set-Cookie values, so successive calls to one host share those cookies.
 * loadImage builds on requestAsync and adds a file cache in the app cache directory.
 * getCaptchaAsync fetches and enlarges a captcha image and records its id, while postSearchKeyword
 * and reportException fire form posts whose replies are only logged.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.util.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {

    /**
     * Same as the full overload with useReferer false, so the URL is sent unchanged.
     */
    public static void requestAsync(final Context context, String url, RequestBody body,
                                    final Consumer<byte[]> successConsumer, final Consumer<String> failConsumer) {
        requestAsync(context, url, body, false, successConsumer, failConsumer);
    }

    /**
     * Enqueues the request and returns at once. successConsumer gets the raw body only for status
     * 200. failConsumer, which may be null, gets either the IOException's message or "HTTP
     * status:" followed by the code. A null body makes a GET and any other body a POST, and each
     * call builds its own OkHttpClient.
     */
    public static void requestAsync(final Context context, String url, RequestBody body, boolean useReferer,
                                    final Consumer<byte[]> successConsumer, final Consumer<String> failConsumer) {
        OkHttpClient client = new OkHttpClient();
        // Optionally tag the request with the calling app's package name
        if (useReferer) {
            if (url.contains("?")) {
                url = url + "&app=" + context.getPackageName();
            } else {
                url = url + "?app=" + context.getPackageName();
            }
        }
        Request.Builder builder = new Request.Builder().url(url);
        if (body != null) {
            builder = builder.post(body);
        }

        // Send back the cookies stored for this host
        final String host = Util.getHostFromUrl(url);
        // The host is taken from the URL after the app parameter was added, and with no host no
        // cookies are sent.
        if (host != null) {
            SharedPreferences sp = context.getSharedPreferences(host, Context.MODE_PRIVATE);
            Set<String> se = sp.getStringSet("cookie", null);
            if (se != null && !se.isEmpty()) {
                // Each stored cookie string becomes its own Cookie header, in the set's iteration
                // order, which a HashSet does not fix.
                for (String cookie : se) {
                    builder.addHeader("Cookie", cookie);
                }
            }
        }

        Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            // The callback holds the context weakly so a pending request does not keep an Activity
            // alive, and it reads it again only after a 200 reply.
            final WeakReference<Context> wrContext = new WeakReference<>(context);

            @Override
            public void onFailure(Call call, IOException e) {
                if (failConsumer != null) {
                    failConsumer.accept(e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 200 reply touches the cookie store, and only a non-empty Set-Cookie list
                // replaces it, all at once: cookies absent from the new list are dropped, not
                // merged.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    List<String> setCookieStringList = response.headers("Set-Cookie");
                    SharedPreferences sp = wrContext.get().getSharedPreferences(host, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    if (!setCookieStringList.isEmpty()) {
                        // Duplicate Set-Cookie values collapse into one entry in the set.
                        Set<String> ss = new HashSet<>(setCookieStringList);
                        editor.putStringSet("cookie", ss);
                    }
                    editor.apply();
                }
                ResponseBody responseBody = response.body();
                // Other 2xx codes such as 204 or 206 go to failConsumer, because success requires
                // exactly 200.
                if (response.code() == HttpURLConnection.HTTP_OK
                        && responseBody != null) {
                    // bytes() reads the whole body into memory and closes it, so successConsumer
                    // runs on the network thread with the complete payload.
                    byte[] bytes = responseBody.bytes();
                    // Unlike failConsumer, successConsumer is called without a null check, so
                    // callers must supply one.
                    successConsumer.accept(bytes);
                } else {
                    // The response is closed before reporting, so its connection is released even
                    // when no failure callback is given.
                    response.close();
                    if (failConsumer != null) {
                        String msg = "HTTP status:" + response.code();
                        failConsumer.accept(msg);
                    }
                }
            }
        });
    }


    /**
     * Fetches a captcha image by GET, sending no stored cookies. successConsumer receives the
     * Captcha-Id header value and the image at twice its width and height. The id is also saved
     * under "captchaId" in the "captcha" preferences. Any 2xx status counts as success here,
     * unlike requestAsync, which needs exactly 200.
     */
    public static void getCaptchaAsync(Activity activity, String url, final VarConsumer successConsumer, final VarConsumer failConsumer) {
        final WeakReference<Activity> wrAct = new WeakReference<>(activity);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (failConsumer != null) {
                    String msg = e.getLocalizedMessage();
                    failConsumer.accept(msg);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    byte[] bytes = response.body().bytes();
                    // A missing header gives null, which is then stored and passed on as the id.
                    String captchaId = response.header("Captcha-Id");
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Matrix matrix = new Matrix();
                    // setScale(2, 2) doubles both sides, so a 100x40 image becomes 200x80. filter
                    // false in createBitmap keeps pixel edges hard instead of smoothing them.
                    matrix.setScale(2, 2);
                    // A body that is no image decodes to null and is passed on as null.
                    Bitmap scaledBitmap = bitmap == null ? null : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, false);
                    // The Activity is read from the weak reference only here, after the network
                    // round trip.
                    SharedPreferences sp = wrAct.get().getSharedPreferences("captcha", Context.MODE_PRIVATE);
                    sp.edit().putString("captchaId", captchaId).apply();
                    successConsumer.accept(captchaId, scaledBitmap);
                } else {
                    response.close();
                    if (failConsumer != null) {
                        String msg = "HTTP status:" + response.code();
                        failConsumer.accept(msg);
                    }
                }
            }
        });
    }


    /**
     * Shows the image at url in imageView and caches the downloaded bytes in the app cache
     * directory under cacheFileName, so later calls read the file instead of the network. Any null
     * argument makes the call do nothing.
     */
    public static void loadImage(Activity activity, ImageView imageView, String url, String cacheFileName) {
        if (activity != null && imageView != null && url != null && cacheFileName != null) {
            File file = new File(activity.getCacheDir(), cacheFileName);
            // An empty cache file counts as missing, so a zero-length file is fetched again.
            if (!file.exists() || file.length() <= 0) {
                // A failed fetch is silent, since no failure consumer is passed, and the view
                // keeps its current image.
                HttpUtil.requestAsync(activity, url, null, bytes -> {
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    FileUtil.writeFile(file, bytes);
                    // The success callback runs on OkHttp's thread, so the view is updated through
                    // runOnUiThread, while decoding and the cache write happen first on the
                    // network thread.
                    activity.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                }, null);
            } else {
                // A cached file is read and decoded on the calling thread, and the view is set
                // directly, so the caller is expected to be on the UI thread.
                byte[] bytes = FileUtil.readDataFile(file);
                if (bytes != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }


    /**
     * Posts kw as form field "k" and the package name as "id" without waiting. The outcome only
     * reaches the log under the "utilkit" tag. The catch covers failures while building or
     * enqueuing the call, not those inside the callback.
     */
    public static void postSearchKeyword(final Context context, String kw) {
        try {
            OkHttpClient client = new OkHttpClient();
            String app = context.getPackageName();
            RequestBody formBody = new FormBody.Builder()
                    .add("k", kw)
                    .add("id", app)
                    .build();
            Request.Builder builder = new Request.Builder().url("http://www.service-host.example/keyword").post(formBody);
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("utilkit", "post search keyword error", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    if (response.body() != null) {
                        String body = response.body().string();
                        Log.i("utilkit", code + " " + body);
                    }
                }
            });
        } catch (Throwable e) {
            Log.e("utilkit", kw, e);
        }
    }

    /**
     * Sends msg, the package name and e's full stack trace as the form fields "msg", "id" and "e".
     * Like postSearchKeyword, it only logs the reply.
     */
    public static void reportException(final Context context, String msg, Throwable e) {
        try {
            OkHttpClient client = new OkHttpClient();
            String app = context.getPackageName();
            // Printing the trace into a StringWriter turns it, with any causes, into one string
            // for the form.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            FormBody.Builder builder = new FormBody.Builder()
                    .add("msg", msg)
                    .add("id", app)
                    .add("e", sw.toString());
            RequestBody formBody = builder.build();
            Request.Builder reqBuilder = new Request.Builder().url("http://www.service-host.example/bug").post(formBody);
            client.newCall(reqBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("utilkit", "post search keyword error", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    if (response.body() != null) {
                        String body = response.body().string();
                        Log.i("utilkit", code + " " + body);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("utilkit", msg, ex);
        }

    }
}
