/*
 * Registers a new account: the form's e-mail, password, repeated password and captcha are checked
 * locally, then posted to the server with both passwords as MD5 hex digests. On code 200 the
 * returned profile is saved through SigninActivity.saveUserInfo, which also marks the user as
 * signed in, and the screen closes. Captcha loading and refreshing reuse
 * SigninActivity.requestCaptcha, so both screens send the stored captcha id the same way. Replies
 * are handled in callbacks that reach the activity and views through weak references and post view
 * changes with runOnUiThread.
 */
package com.jalbeza.user;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SignupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        setTitle(R.string.signup);

        Button btnSignup = findViewById(R.id.btn_signup);
        btnSignup.setOnClickListener(view -> signup());
        Button btnGetCaptcha = findViewById(R.id.btn_get_captcha);
        ImageView ivCaptcha = findViewById(R.id.iv_captcha);
        // The manual refresh passes a consumer that shows an error message (args[0]) as a toast;
        // the automatic load below passes null and stays silent.
        btnGetCaptcha.setOnClickListener(view -> {
            WeakReference<Activity> weakActivity = new WeakReference<>(this);
            SigninActivity.requestCaptcha(this, ivCaptcha, args -> {
                String msg = (String) args[0];
                weakActivity.get().runOnUiThread(()->{
                    Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show();
                });
            });
        });
        SigninActivity.requestCaptcha(this, findViewById(R.id.iv_captcha),null);
    }

    /**
     * Every field is trimmed before checking, unlike sign-in, so leading or trailing spaces in a
     * password are dropped before hashing.
     */
    private void signup() {
        TextInputEditText etCaptcha = findViewById(R.id.et_captcha);
        String captcha = etCaptcha.getText() == null ? "" : etCaptcha.getText().toString().trim();

        TextInputEditText etPassword2 = findViewById(R.id.et_password2);
        String password2Str = etPassword2.getText() == null ? "" :etPassword2.getText().toString().trim();

        TextInputEditText etPassword = findViewById(R.id.et_password);
        String passwordStr = etPassword.getText() == null ? "" : etPassword.getText().toString().trim();

        TextInputEditText etEmail = findViewById(R.id.et_email);
        String emailStr = etEmail.getText() == null ? "" : etEmail.getText().toString().trim();

        TextView tvHint = findViewById(R.id.tv_hint);
        if (emailStr.isEmpty() || passwordStr.isEmpty() || password2Str.isEmpty() || captcha.isEmpty()) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText(getString(R.string.input_empty));
            return;
        }
        // Compared after trimming, so "abc " and "abc" count as a match and produce the same
        // digest.
        if (!passwordStr.equals(password2Str)) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText(getString(R.string.password_not_repeat));
            return;
        }
        SharedPreferences preferences = getSharedPreferences("captcha",MODE_PRIVATE);
        // When the key is absent an empty string is sent as the captcha id.
        String captchaId = preferences.getString("captchaId","");


        String url = BibleConfig.getServerUrl(this) + "/user/signup";


        // Both passwords are hashed and sent even though they matched above; each becomes 32
        // lowercase hex characters.
        byte[] digest = DigestUtils.md5(passwordStr.getBytes());
        String md5Pwd = new String(Hex.encodeHex(digest));
        byte[] digest2 = DigestUtils.md5(password2Str.getBytes());
        String md5Pwd2 = new String(Hex.encodeHex(digest2));

        // nickname defaults to the local part of the e-mail address
        int atIndex = emailStr.indexOf("@");
        // An address with "@" at index 4 gives its first four characters; text without "@" is used
        // whole.
        String nickName = atIndex >= 0 ? emailStr.substring(0,atIndex) : emailStr;
        FormBody body = new FormBody.Builder()
                .add("CaptchaId",captchaId)
                .add("Captcha",captcha)
                .add("Email",emailStr)
                .add("Nickname",nickName)
                .add("Password",md5Pwd)
                .add("Source","jalbeza")
                .add("Password2",md5Pwd2)
                .build();

        tvHint.setVisibility(View.GONE);
        WeakReference<Activity> weakActivity = new WeakReference<>(this);
        KProgressHUD.showOnUniThread(this);

        WeakReference<TextView> weakTextView = new WeakReference<>(tvHint);
        ImageView ivCaptcha=findViewById(R.id.iv_captcha);
        WeakReference<ImageView> weakIvCaptcha = new WeakReference<>(ivCaptcha);
        HttpUtil.requestAsync(this, url, body, bytes -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(bytes);
            if (jsonObject != null) {
                int signupCode = jsonObject.optInt("code");
                // Success uses the locally derived nickname and the typed e-mail with the server's
                // id, avatar and counts, so the saved profile matches what sign-in would store.
                if (signupCode == 200) {
                    long userId = jsonObject.optLong("user_id");
                    String avatar = jsonObject.getAsString("avatar");
                    int fanCount = jsonObject.optInt("fans_count");
                    int followCount = jsonObject.optInt("follow_count");
                    int blockCount = jsonObject.optInt("block_count");
                    SigninActivity.saveUserInfo(weakActivity.get(), userId, emailStr, avatar, nickName, fanCount, followCount, blockCount);
                    weakActivity.get().runOnUiThread(()->{
                        Toast.makeText(weakActivity.get(), R.string.sign_up_success,Toast.LENGTH_SHORT).show();
                    });
                    // Closing the screen here returns to whatever started sign-up, for example the
                    // sign-in screen, whose onStart then sees the stored user id and closes too.
                    weakActivity.get().finish();
                } else {
                    //更换认证码
                    weakActivity.get().runOnUiThread(()->{
                        weakTextView.get().setText(jsonObject.getAsString("msg"));
                        weakTextView.get().setVisibility(View.VISIBLE);
                    });
                    SigninActivity.requestCaptcha( weakActivity.get(),weakIvCaptcha.get(),null);
                }
            } else {
                // A reply that is not a JSON object shows a generic server error toast, unlike
                // sign-in, which only dismisses the HUD.
                String msg = weakActivity.get().getResources().getString(R.string.server_error);
                weakActivity.get().runOnUiThread(()->{
                    Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show();
                });
            }
        }, s -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            weakActivity.get().runOnUiThread(() -> {
                Toast.makeText(weakActivity.get(),s,Toast.LENGTH_SHORT).show();
            });
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the back item from menu_back is handled here; other items go to the base class.
        if (item.getItemId()==R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
