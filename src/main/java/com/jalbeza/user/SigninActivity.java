/*
 * Signs a user in against the configured server: the screen collects e-mail, password and captcha
 * text, posts them with the password as an MD5 hex digest, and on code 200 stores the returned
 * profile in the "user" preferences before closing. onStart reads the same preferences file and
 * closes the screen at once when a user id is already stored. Captcha images come from the static
 * requestCaptcha, which SignupActivity also calls, and a new one is fetched after each rejected
 * sign-in. Network replies arrive in callbacks that reach the activity and views through weak
 * references and post view changes with runOnUiThread.
 */
package com.jalbeza.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Consumer;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.AndroidUtils;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SigninActivity extends BaseActivity {
    /**
     * Read from the "dist_class" extra; the only value acted on is "forum" (any letter case),
     * which opens ForumActivity after a successful sign-in.
     */
    private String distClassName;
    /**
     * Read from the "requestCode" extra (0 when absent) and later passed to setResult as the
     * result code, not as a request code.
     */
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        requestCode = i.getIntExtra("requestCode",0);
        distClassName = i.getStringExtra("dist_class");
        setContentView(R.layout.activity_signin);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        Button btnSignIn = findViewById(R.id.btn_sign_in);
        btnSignIn.setOnClickListener(view -> clickSignIn());

        Button btnForgotPassword = findViewById(R.id.btn_forgot_password);
        btnForgotPassword.setOnClickListener(view -> clickForgotPassword());

        Button btnSignUp = findViewById(R.id.btn_sign_up);
        btnSignUp.setOnClickListener(v -> {
            Intent signupIntent = new Intent(SigninActivity.this, SignupActivity.class);
            startActivity(signupIntent);
        });
        Button btnGetCaptcha = findViewById(R.id.btn_get_captcha);
        btnGetCaptcha.setOnClickListener(view -> clickGetCaptcha());
        // Loads a first captcha as soon as the screen is built; the null consumer means a failed
        // load shows no message here.
        requestCaptcha(this, findViewById(R.id.iv_captcha),null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    //check if already signin
        SharedPreferences preferences = getSharedPreferences("user",MODE_PRIVATE);
        // A stored id above 0 marks a signed-in user; the default of 0 covers a missing key, so a
        // fresh install stays on this screen.
        long userId = preferences.getLong("user_id",0);
        if (userId>0) {
            finish();
            Toast.makeText(SigninActivity.this, R.string.sign_in_success,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates the three fields, hashes the password and posts the form; the reply is handled by
     * the consumers built below, either saving the profile and closing or showing the server
     * message and refreshing the captcha.
     */
    private void clickSignIn(){
        EditText edtEmail = findViewById(R.id.et_email);
        String email = edtEmail.getText().toString().trim();

        EditText edtPwd = findViewById(R.id.et_password);
        String pwd = edtPwd.getText().toString();

        EditText edtCaptcha = findViewById(R.id.et_captcha);
        String captcha = edtCaptcha.getText().toString();

        TextView tvHint = findViewById(R.id.tv_hint);

        // The e-mail is trimmed before this check but the password and captcha are not, so a
        // password of only spaces counts as filled in.
        if (email.isEmpty() || pwd.isEmpty() || captcha.isEmpty()) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText(getString(R.string.input_empty));
            return;
        }

        // The id stored under "captchaId" is sent beside the typed text; when the key is absent an
        // empty string is sent.
        SharedPreferences preferences = getSharedPreferences("captcha",MODE_PRIVATE);
        String captchaId = preferences.getString("captchaId","");

        String url = BibleConfig.getServerUrl(this) + "/user/signin";

        // MD5 gives 16 bytes, which encodeHex turns into 32 lowercase hex characters, so only that
        // 32-character string leaves the device as "Password". getBytes uses the platform default
        // charset.
        byte[] digest = DigestUtils.md5(pwd.getBytes());
        String md5Pwd = new String(Hex.encodeHex(digest));
        FormBody body = new FormBody.Builder()
                .add("CaptchaId",captchaId)
                .add("Captcha",captcha)
                .add("Email",email)
                .add("Password",md5Pwd)
                .build();

        tvHint.setVisibility(View.GONE);
        // Weak references keep the pending request from holding the activity and its views alive
        // after the screen is closed.
        WeakReference<SigninActivity> weakActivity = new WeakReference<>(this);

        WeakReference<TextView> weakTextView = new WeakReference<>(tvHint);
        ImageView ivCaptcha = findViewById(R.id.iv_captcha);
        WeakReference<ImageView> weakIvCaptcha = new WeakReference<>(ivCaptcha);
        // When the reply is not a JSON object, only the progress HUD is dismissed and nothing else
        // changes on screen.
        Consumer<byte[]> consumer = bytes -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(bytes);
            if (jsonObject != null) {
                int signInCode = jsonObject.optInt("code");
                // Only code 200 counts as success; optInt yields 0 for a missing code, which falls
                // into the failure branch and shows "msg".
                if (signInCode == 200) {
                    long userId = jsonObject.optLong("user_id");
                    String avatar = jsonObject.getAsString("avatar");
                    String nickname = jsonObject.getAsString("nickname");
                    int fansCount = jsonObject.optInt("fans_count");
                    int followCount = jsonObject.optInt("follow_count");
                    int blockCount = jsonObject.optInt("block_count");
                    saveUserInfo(weakActivity.get(), userId, email, avatar, nickname, fansCount, followCount, blockCount);
                    // The result code set here is the requestCode extra, so a caller that passed
                    // e.g. 5 receives resultCode 5 in its result callback.
                    weakActivity.get().setResult(requestCode);
                    finish();
                    // All extras of the incoming intent, including "dist_class" and "requestCode",
                    // are forwarded to ForumActivity.
                    if (weakActivity.get().distClassName != null && weakActivity.get().distClassName.equalsIgnoreCase("forum")) {
                        weakActivity.get().startActivity(new Intent(weakActivity.get(), ForumActivity.class).putExtras(weakActivity.get().getIntent()));
                    }
                }
                else {
                    // A rejected attempt fetches a new captcha image so the next try is made
                    // against a fresh one.
                    requestCaptcha( weakActivity.get(),weakIvCaptcha.get(),null);
                    String msg = jsonObject.getAsString("msg");
                    weakActivity.get().runOnUiThread(() -> {
                        weakTextView.get().setText(msg);
                        weakTextView.get().setVisibility(View.VISIBLE);
                    });
                }
            }
        };
        // Transport failures arrive here with a ready message string, which is shown as a toast
        // after the HUD is dismissed.
        Consumer<String> errorConsumer = msg -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            weakActivity.get().runOnUiThread(() -> {
                Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show();
            });
        };

        KProgressHUD.showOnUniThread(this);
        HttpUtil.requestAsync(this, url, body, consumer, errorConsumer);
    }

    /**
     * Writes the profile to the "user" preferences file whose "user_id" key onStart checks;
     * SignupActivity calls it as well after a successful sign-up.
     */
    public static void saveUserInfo(Context context,long userId, String email, String avatar,  String nickname, int fansCount, int followCount,int blockCount) {
        SharedPreferences preferences = context.getSharedPreferences("user",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("user_id",userId);
        editor.putString("email",email);
        editor.putString("avatar",avatar);
        editor.putString("nickname",nickname);
        editor.putInt("fans_count",fansCount);
        editor.putInt("follow_count",followCount);
        editor.putInt("block_count",blockCount);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process already see the new user id.
        editor.apply();
    }

    /**
     * Shows a dialog holding a single-line input; pressing OK posts the trimmed text to the
     * forgot-password endpoint.
     */
    private void clickForgotPassword() {
        EditText e = new EditText(this);
        e.setSingleLine();
        e.setHint(getString(R.string.enter_email));
        e.requestFocus();
        e.setFocusable(true);

        AndroidUtils.showDialog(this, android.R.string.ok , android.R.string.cancel,
                R.string.forgot_password, 0, e, false, true,(dialog, which) -> {
            requestForgotPassword(this, e.getText().toString().trim());
        }, null);
    }

    /**
     * The address is sent in a field named "Name". Code 200 shows a dialog with the success
     * message; any other code shows the server's "msg" as a toast.
     */
    private void requestForgotPassword(Activity activity,String email) {
        String url = BibleConfig.getServerUrl(activity) + "/user/forgot_password";
        FormBody body = new FormBody.Builder()
                .add("Name",email)
                .build();
        KProgressHUD.showOnUniThread(activity);
        WeakReference<Activity> weakActivity = new WeakReference<>(this);
        HttpUtil.requestAsync(activity, url, body, bytes -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(bytes);
            // A reply that is not a JSON object only dismisses the HUD, without any dialog or
            // toast.
            if (jsonObject != null) {
                int code = jsonObject.optInt("code");
                weakActivity.get().runOnUiThread(() -> {
                    if (code == 200) {
                        AndroidUtils.showDialog(
                                weakActivity.get(), android.R.string.ok, -1, R.string.forgot_password,R.string.send_password_email_success,
                                null,true, true, null, null
                        );
                    } else {
                        String msg = jsonObject.getAsString("msg");
                        Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, s -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            weakActivity.get().runOnUiThread(() -> {
                Toast.makeText(weakActivity.get(),s,Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Unlike the automatic load in onCreate, a manual refresh passes a consumer so that an error
     * message (args[0]) is shown as a toast.
     */
    private void clickGetCaptcha() {
        WeakReference<Activity> weakActivity = new WeakReference<>(this);

        VarConsumer varConsumer = args -> {
            String msg = (String) args[0];
            weakActivity.get().runOnUiThread(()->{
                Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show();
            });
        };
        requestCaptcha(this, findViewById(R.id.iv_captcha), varConsumer);
    }

    /**
     * Static so both sign-in and sign-up screens can share it. The image callback reads a Bitmap
     * from args[1] and ignores null; the optional varConsumer is handed on unchanged as the second
     * consumer.
     */
    public static void requestCaptcha(Activity activity,ImageView ivCaptcha,VarConsumer varConsumer) {
        WeakReference<ImageView> weakImageView = new WeakReference<>(ivCaptcha);
        WeakReference<Activity> weakActivity = new WeakReference<>(activity);

        // args[1] carries the decoded captcha image
        VarConsumer varConsumerBmp = args -> {
            Bitmap bmp = (Bitmap) args[1];
            if (bmp != null) {
                Runnable r = () -> {
                    weakImageView.get().setImageBitmap(bmp);
                };
                weakActivity.get().runOnUiThread(r);
            }
        };
        // The captcha endpoint is the configured server URL followed by "/captcha/".
        HttpUtil.getCaptchaAsync(activity, BibleConfig.getServerUrl(activity)+"/captcha/", varConsumerBmp, varConsumer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back,menu);
        return super.onCreateOptionsMenu(menu);
    }
}
