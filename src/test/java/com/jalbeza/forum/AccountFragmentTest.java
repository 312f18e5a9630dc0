/*
 * Drives the forum's account tab against the local ServerSupport server, which is started before
 * and stopped after each test. openAccountTab builds ForumActivity on tab index 4. Account actions
 * are chosen from the drawer's NavigationView through clickItem, and dialogs are answered with
 * ServerSupport.answer. The tests cover follower counts, nickname and avatar changes, a rotated
 * camera photo, email and password changes, account deletion and logout, and the sign-in message
 * when the session cookie is missing. Results are checked in the views, the "user" preferences and
 * the server's profile JSON.
 */
package com.jalbeza.forum;

import static com.jalbeza.user.ServerSupport.answer;
import static com.jalbeza.user.ServerSupport.prefs;
import static com.jalbeza.user.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.jalbeza.audio.AudioDownloadTest;
import com.jalbeza.bible.R;
import com.jalbeza.user.ServerSupport;
import com.jalbeza.user.SigninActivity;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    /**
     * One server per test, started in setUp and stopped in tearDown, so no accounts carry over
     * between tests.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AudioDownloadTest.forgetFileProviderRoots();
        server = ServerSupport.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The forum on its "me" tab, with the account's drawer menu. */
    private static ForumActivity openAccountTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class).putExtra("tab_index", 4);
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        waitFor(() -> true);
        return forum;
    }

    private static void clickItem(Activity forum, int itemId) {
        ((NavigationView) forum.findViewById(R.id.account_navigation_view)).getMenu().performIdentifierAction(itemId, 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String title(Activity forum, int itemId) {
        return ((NavigationView) forum.findViewById(R.id.account_navigation_view)).getMenu().findItem(itemId).getTitle().toString();
    }

    private static int width(ImageView view) {
        // Gives 0 whenever the drawable is not a bitmap, so polling on the width never throws
        // while the image is still missing.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void accountTabShowsAndChangesTheProfile() throws Exception {
        ServerSupport.signUpInApp("ann@example.org", "secret");   // users get ids 1, 2, 3... in sign-up order
        String annCookie = ServerSupport.appCookie();
        ServerSupport.signUp("bob@example.org");
        // The first account follows the second.
        ServerSupport.get("/user/follow_user?id=2", annCookie);
        // The third account follows the first, which gives it one fan.
        ServerSupport.get("/user/follow_user?id=1", ServerSupport.signUp("carl@example.org"));
        ServerSupport.signUp("dan@example.org");
        // The first account blocks the fourth, so each of the three counts becomes 1.
        ServerSupport.get("/user/block_user?id=4", annCookie);

        ForumActivity forum = openAccountTab();
        assertEquals("ann", text(forum, R.id.tv_nickname));
        // The counts show only after a refresh, hence the poll on the fans title.
        shadowOf(forum).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> title(forum, R.id.item_my_fans).equals("Fans (1)"));
        assertEquals("Following (1)", title(forum, R.id.item_my_follow));
        assertEquals("Blocked users (1)", title(forum, R.id.item_my_block));

        clickItem(forum, R.id.item_nickname);
        // The new nickname must reach the view, the "user" preferences and the server profile.
        answer("Anna");
        waitFor(() -> text(forum, R.id.tv_nickname).equals("Anna"));
        assertEquals("Anna", prefs("user").getString("nickname", null));
        assertTrue(ServerSupport.get("/user/profile?json=1", annCookie).contains("\"nickname\":\"Anna\""));

        // the avatar from the gallery, handed back as the picker would
        forum.findViewById(R.id.iv_avatar).performClick();
        // Picks the gallery choice in the bottom dialog the avatar tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bottom_photo).performClick();
        Intent pick = shadowOf(forum).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 60 by 40 JPEG serves as the content behind the picked URI.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(forum.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 60, 40);   // the size MediaStore's shadow decodes
        // Replays the picker's answer with the content URI as its data.
        shadowOf(forum).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> width(forum.findViewById(R.id.iv_avatar)) == 60);   // loaded back from the server
        // The avatar name kept in preferences must appear in the server's profile, so the upload
        // really reached the server.
        assertTrue(ServerSupport.get("/user/profile?json=1", annCookie).contains(prefs("user").getString("avatar", null)));

        // The three lists open in drawer order with flags 10, 11 and 12, and each shows its single
        // related account: the followed one, the fan and the blocked one.
        int[] items = {R.id.item_my_follow, R.id.item_my_fans, R.id.item_my_block};
        String[] nicknames = {"bob", "carl", "dan"};
        for (int i = 0; i < 3; i++) {
            clickItem(forum, items[i]);
            Intent intent = shadowOf(forum).getNextStartedActivity();
            assertEquals(10 + i, intent.getIntExtra("flag", 0));
            ListView list = Robolectric.buildActivity(MyFollowBlockActivity.class, intent).setup().get().findViewById(R.id.list_view);
            // The list's adapter is set only once its server request answers, so the test polls
            // for it.
            waitFor(() -> list.getAdapter() != null);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(nicknames[i], list.getAdapter().getItem(0));
        }
    }

    @Test
    public void aCameraPhotoIsTurnedUprightBeforeUpload() throws Exception {
        ServerSupport.signUpInApp("ann@example.org", "secret");
        ForumActivity forum = openAccountTab();
        shadowOf(forum.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        forum.findViewById(R.id.iv_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bottom_camera).performClick();
        Intent capture = shadowOf(forum).getNextStartedActivityForResult().intent;
        // Size hints for the capture's output URI, so decoding reports 60 by 40.
        ShadowBitmapFactory.provideWidthAndHeightHints((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 60, 40);
        // The photo is written where the activity reads its capture: forum/avatar_temp.jpg in the
        // cache directory.
        File photo = new File(forum.getCacheDir(), "forum/avatar_temp.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");   // taken turned by 90 degrees
        exif.saveAttributes();
        // The result carries no data; the image is read from the output file written above.
        shadowOf(forum).receiveResult(capture, Activity.RESULT_OK, null);
        ImageView avatar = forum.findViewById(R.id.iv_avatar);
        // Width 40 and height 60 mean the 60 by 40 photo was given a quarter turn before it was
        // uploaded and shown.
        waitFor(() -> width(avatar) == 40);
        assertEquals(60, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void emailPasswordDeleteAccountAndLogout() throws Exception {
        ServerSupport.signUpInApp("ann@example.org", "secret");
        String annCookie = ServerSupport.appCookie();
        ForumActivity forum = openAccountTab();
        clickItem(forum, R.id.item_email);
        answer("anna@example.org");
        waitFor(() -> text(forum, R.id.tv_email).equals("anna@example.org"));
        assertEquals("anna@example.org", prefs("user").getString("email", null));

        // A wrong old password first, then the right one; both attempts are made before either
        // outcome is checked.
        for (String old : new String[] {"wrong", "secret"}) {
            clickItem(forum, R.id.item_password);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) dialog.findViewById(R.id.dialog_password_one)).setText("better");
            ((EditText) dialog.findViewById(R.id.dialog_password_two)).setText("better");
            answer(old);   // the first field is the old password
        }
        // showedToast searches every toast shown, not only the latest, so the order in which the
        // two requests finish does not matter.
        waitFor(() -> ShadowToast.showedToast(forum.getString(R.string.modified_success)));
        assertTrue(ShadowToast.showedToast("Error code:403\nthe old password is wrong"));

        clickItem(forum, R.id.item_delete_account);
        answer(null);
        waitFor(() -> ShadowToast.showedToast(forum.getString(R.string.delete_account_success)));
        // Deletion clears the stored user id, ends the server session for the old cookie, and
        // starts sign-in.
        assertEquals(0, prefs("user").getLong("user_id", 0));
        assertTrue(ServerSupport.get("/user/profile?json=1", annCookie).contains("please sign in"));
        assertEquals(SigninActivity.class.getName(), shadowOf(forum).getNextStartedActivity().getComponent().getClassName());

        // A new account for the logout check; logging out finishes the activity and clears the id.
        ServerSupport.signUpInApp("bob@example.org", "secret");
        ForumActivity again = openAccountTab();
        clickItem(again, R.id.item_logout);
        answer(null);
        waitFor(again::isFinishing);
        assertEquals(0, prefs("user").getLong("user_id", 0));
    }

    @Test
    public void withoutTheSessionCookieTheServerAsksToSignIn() {
        ServerSupport.signUpInApp("ann@example.org", "secret");
        prefs("127.0.0.1").edit().clear().commit();   // signed in, but the session cookie is gone
        ForumActivity account = openAccountTab();
        shadowOf(account).clickMenuItem(R.id.menu_refresh);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText appends to found, so the list only grows across polls; the wait ends
        // once any view shows the text.
        waitFor(() -> {
            account.getWindow().getDecorView().findViewsWithText(found, "please sign in", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
    }
}
