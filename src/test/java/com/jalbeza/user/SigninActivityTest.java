package com.jalbeza.user;

import static com.jalbeza.user.ServerSupport.captcha;
import static com.jalbeza.user.ServerSupport.prefs;
import static com.jalbeza.user.ServerSupport.type;
import static com.jalbeza.user.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbeza.bible.R;
import com.jalbeza.forum.ForumActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {
    private HttpServer server;

    @Before
    public void setUp() {
        server = ServerSupport.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The hint line as shown; "" while hidden (a sign-in under way hides it). */
    private static String hint(View screen) {
        TextView hint = screen.findViewById(R.id.tv_hint);
        return hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : "";
    }

    @Test
    public void signInRefusesWrongCaptchaOrPasswordThenStoresTheUserAndOpensTheForum() throws Exception {
        ServerSupport.signUp("ann@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class)
                .putExtra("dist_class", "forum").putExtra("tab_index", 3);
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        String code = captcha(screen);
        screen.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(activity.getString(R.string.input_empty), hint(screen));

        type(screen, R.id.et_email, "ann@example.org");
        type(screen, R.id.et_password, "secret");
        type(screen, R.id.et_captcha, code + "X");
        screen.findViewById(R.id.btn_sign_in).performClick();
        waitFor(() -> hint(screen).equals("wrong captcha, please try again"));
        assertNotEquals(code, captcha(screen));   // a new one

        type(screen, R.id.et_password, "wrong");
        type(screen, R.id.et_captcha, captcha(screen));
        screen.findViewById(R.id.btn_sign_in).performClick();
        waitFor(() -> hint(screen).equals("wrong e-mail or password"));

        type(screen, R.id.et_password, "secret");
        type(screen, R.id.et_captcha, captcha(screen));
        screen.findViewById(R.id.btn_sign_in).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        assertEquals("ann", prefs("user").getString("nickname", null));
        assertEquals("ann@example.org", prefs("user").getString("email", null));
        Intent forum = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals(3, forum.getIntExtra("tab_index", -1));
    }

    @Test
    public void signUpForgotPasswordAndNewCaptcha() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        View form = signup.getWindow().getDecorView();
        type(form, R.id.et_captcha, captcha(form));
        form.findViewById(R.id.btn_signup).performClick();
        assertEquals(signup.getString(R.string.input_empty), hint(form));
        type(form, R.id.et_email, "bob@example.org");
        type(form, R.id.et_password, "secret");
        type(form, R.id.et_password2, "secreT");
        form.findViewById(R.id.btn_signup).performClick();
        assertEquals(signup.getString(R.string.password_not_repeat), hint(form));

        signup = ServerSupport.signUpInApp("bob@example.org", "secret");
        waitFor(signup::isFinishing);
        assertEquals(signup.getString(R.string.sign_up_success), ShadowToast.getTextOfLatestToast());
        assertEquals("bob", prefs("user").getString("nickname", null));

        prefs("user").edit().clear().commit();
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        captcha(screen);
        String firstId = prefs("captcha").getString("captchaId", "");
        screen.findViewById(R.id.btn_get_captcha).performClick();
        waitFor(() -> !firstId.equals(prefs("captcha").getString("captchaId", "")));

        for (String email : new String[] {"nobody@example.org", "bob@example.org"}) {
            screen.findViewById(R.id.btn_forgot_password).performClick();
            ServerSupport.answer(email);
        }
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            return message != null && message.getText().toString().equals(activity.getString(R.string.send_password_email_success));
        });
        assertTrue(ShadowToast.showedToast("no account with this e-mail"));
    }

    @Test
    public void aCaptchaReplyThatIsNoImageIsTakenWithoutAnImage() throws Exception {
        HttpServer notImage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notImage.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Captcha-Id", "7");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("no".getBytes());
            exchange.close();
        });
        notImage.start();
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // decodes as a device does
        prefs("BIBLE").edit().putString("server_url", "http://127.0.0.1:" + notImage.getAddress().getPort()).commit();
        View screen = Robolectric.buildActivity(SigninActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> "7".equals(prefs("captcha").getString("captchaId", null)));
        assertEquals(null, ((ImageView) screen.findViewById(R.id.iv_captcha)).getDrawable());
        notImage.stop(0);
    }
}
