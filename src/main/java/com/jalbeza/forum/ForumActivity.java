/*
 * Hosts the forum screens behind a bottom navigation bar. onCreate wires the item listener, then
 * picks a start tab from a "tab_index" intent extra or from the index saved in the "user"
 * preferences. Each accepted selection swaps a ForumFragment or AccountFragment into the container
 * under the tag "myFragment", which addNewNote and refresh later look up to forward work. Toolbar
 * items close the screen, refresh the shown fragment, or open the note editor, whose result
 * becomes a JSON note for the fragment. A denied notification permission leads to a dialog that
 * opens app settings, and the request is repeated when the user comes back.
 */
package com.jalbeza.forum;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.NotesActivity;
import com.jalbeza.bible.R;
import com.jalbeza.user.SigninActivity;

import java.lang.ref.WeakReference;

import net.minidev.json.JSONObject;

public class ForumActivity extends BaseActivity {

    protected BottomNavigationView mBottomNavigationView;
    /**
     * Tab indices are both read from the "tab_index" extra and saved as "forum_tab_index", and
     * ForumFragment receives them to choose what it lists.
     */
    public static final int TAB_LATEST = 0;
    public static final int TAB_THIS_APP = 1;
    public static final int TAB_FOLLOW = 2;
    public static final int TAB_MY_POST = 3;
    public static final int TAB_ME = 4;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        setTitle(R.string.notes_forum);

        Toolbar topToolbar =  findViewById(R.id.activity_forum_toolbar);
        setSupportActionBar(topToolbar);


        // 获取 BottomNavigationView 的引用
        mBottomNavigationView = findViewById(R.id.bottom_navigation);

        // The stored user id is read again on every selection, and 0 means signed out. Follow, my
        // notes and me start SigninActivity instead and return false, which leaves the previous
        // item selected and saves nothing. Each accepted tab saves its index so the next launch
        // without an extra reopens it. The me tab sets no title, so the title of the previous tab
        // stays.
        mBottomNavigationView.setOnItemSelectedListener(item -> {
            SharedPreferences myPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
            long userId = myPreferences.getLong("user_id", 0);
            Fragment selectedFragment = null;
            if (item.getItemId() == R.id.nav_this_app) {
                setTitle(R.string.this_app);
                selectedFragment = new ForumFragment(ForumActivity.this, TAB_THIS_APP);
                getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("forum_tab_index", TAB_THIS_APP).apply();
            } else if (item.getItemId() == R.id.nav_follow) {
                if(userId == 0) {
                    Intent signinIntent = new Intent(ForumActivity.this, SigninActivity.class);
                    startActivity(signinIntent);
                    return false;
                }
                setTitle(R.string.follow);
                selectedFragment = new ForumFragment(ForumActivity.this, TAB_FOLLOW);
                getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("forum_tab_index", TAB_FOLLOW).apply();
            } else if (item.getItemId() == R.id.nav_my_notes) {
                if(userId == 0) {
                    Intent signinIntent = new Intent(ForumActivity.this, SigninActivity.class);
                    startActivity(signinIntent);
                    return false;
                }
                getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("forum_tab_index", TAB_MY_POST).apply();
                setTitle(R.string.my_notes);
                selectedFragment = new ForumFragment(ForumActivity.this, TAB_MY_POST);
            } else if (item.getItemId() == R.id.nav_me) {
                if(userId == 0) {
                    Intent signinIntent = new Intent(ForumActivity.this, SigninActivity.class);
                    startActivity(signinIntent);
                    return false;
                }
                getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("forum_tab_index", TAB_ME).apply();
                selectedFragment = new AccountFragment(ForumActivity.this);
            } else {
                setTitle(R.string.notes_forum);
                getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("forum_tab_index", TAB_LATEST).apply();
                selectedFragment = new ForumFragment(ForumActivity.this, TAB_LATEST);

            }
            // Every selection builds a new fragment and replaces the old one. The fixed tag
            // "myFragment" is how addNewNote and refresh find whichever fragment is showing.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, selectedFragment, "myFragment").commit();
            return true;
        });
        int forum_tab_index = getIntent().hasExtra("tab_index") ? -1 : getSharedPreferences("user", Context.MODE_PRIVATE).getInt("forum_tab_index",-1);
        int tab_index = getIntent().getIntExtra("tab_index",-1);
        // The stored index counts only when no "tab_index" extra is given. A missing value is -1
        // and matches nothing, which falls through to home. Selecting an item fires the listener
        // above, so it also saves the index and can start sign-in; a tab it refuses leaves home
        // selected, and home is shown then.
        if(tab_index == TAB_THIS_APP || forum_tab_index == TAB_THIS_APP) mBottomNavigationView.setSelectedItemId(R.id.nav_this_app);
        else if(tab_index == TAB_FOLLOW || forum_tab_index == TAB_FOLLOW) mBottomNavigationView.setSelectedItemId(R.id.nav_follow);
        else if(tab_index == TAB_MY_POST || forum_tab_index == TAB_MY_POST) mBottomNavigationView.setSelectedItemId(R.id.nav_my_notes);
        else if(tab_index == TAB_ME || forum_tab_index == TAB_ME) mBottomNavigationView.setSelectedItemId(R.id.nav_me);
        // Selecting the already selected home item runs the listener above again, and that call is
        // what loads the latest fragment and saves index 0 when no other tab took effect.
        if(mBottomNavigationView.getSelectedItemId() == R.id.nav_home) mBottomNavigationView.setSelectedItemId(R.id.nav_home);

    }

    /**
     * Hands a newly created note to the visible list. If the account fragment is showing, or no
     * fragment exists yet, the note is not passed on.
     */
    private void addNewNote(JSONObject jsonObject) {

        Fragment current_fragment = getSupportFragmentManager().findFragmentByTag("myFragment");
        if (current_fragment instanceof ForumFragment) {
            ((ForumFragment) current_fragment).addNewNote(jsonObject);
        }
    }
    /**
     * Forwards a refresh to whichever of the two fragment types is showing; any other fragment, or
     * none, is ignored.
     */
    private void refresh() {

        Fragment current_fragment = getSupportFragmentManager().findFragmentByTag("myFragment");
        if (current_fragment instanceof ForumFragment) {
            ((ForumFragment) current_fragment).refresh();
        }
        else if (current_fragment instanceof AccountFragment) {
            ((AccountFragment) current_fragment).refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back closes the activity. Add needs a signed-in user: getLoginUserId has already opened
        // the sign-in screen when it returns 0, so nothing more is done here in that case.
        if(item.getItemId() == R.id.back_toolbar) {
            finish();
        }else if(item.getItemId() == R.id.add_toolbar){
            long user_id = getLoginUserId(this);
            if(user_id > 0) {
                // The callback holds the activity only through a weak reference, so the editor
                // does not keep the activity alive while it waits.
                WeakReference<ForumActivity> reference = new WeakReference<>(this);
                NotesActivity.showEditNoteDialog(this, -1, false,  0, 0, 0, 0, 0, null, null, null, result -> {
                    // Only a three-element result is used, and its items are cast in order as note
                    // id, content and the server's note object, which supplies create_time and
                    // avatar.
                    if (result != null && result.length == 3) {
                        Integer note_id = (Integer) result[0];
                        String content = (String) result[1];
                        JSONObject note_json_object = (JSONObject) result[2];
                        String create_time = note_json_object.optString("create_time");

                        SharedPreferences myPreferences = reference.get().getSharedPreferences("user", Context.MODE_PRIVATE);
                        long user_id2 = myPreferences.getLong("user_id", 0);
                        String avatar = note_json_object.optString("avatar");

                        // The note is rebuilt with the user id read from preferences, since the
                        // result carries no user id of its own.
                        JSONObject note = new JSONObject();
                        note.put("id", note_id);
                        note.put("content", content);
                        note.put("user_id", user_id2);
                        note.put("avatar",avatar);
                        note.put("create_time",create_time);

                        // The result may be delivered off the main thread, so adding to the
                        // fragment's list is posted to the UI thread.
                        reference.get().runOnUiThread(() -> addNewNote(note));
                    }
                });

            }
        }else if(item.getItemId() == R.id.menu_refresh){
            refresh();
        }
        // The parent is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_forum,menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Returns the stored user id when it is positive. For 0, a missing key or a negative value, it
     * starts SigninActivity and returns 0, so callers must check for a value above 0 before using
     * it.
     */
    public static long getLoginUserId(Activity activity){
        SharedPreferences myPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        long user_id = myPreferences.getLong("user_id", 0);
        if(user_id <= 0) {
            Intent signinIntent = new Intent(activity, SigninActivity.class);
            activity.startActivity(signinIntent);
            return 0;
        }
        else
            return user_id;
    }
    /**
     * Runs when the user returns from the app settings page opened by the dialog below. If
     * notifications are still not allowed on Android 13 or later, it asks again with request code
     * 1, which leads back to onRequestPermissionsResult.
     */
    ActivityResultLauncher<Intent> startActivityForResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (ContextCompat.checkSelfPermission(ForumActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(ForumActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                    }
                }
            });
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers to request code 1 where the first permission was refused are handled; an
        // empty result, such as an interrupted request, is skipped.
        if(requestCode == 1 && grantResults.length >0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            // A false rationale flag here means the system will not show its own prompt again, so
            // the user is sent to the settings page instead.
            if (showRationale == false) {
                // Permission denied without a rationale prompt: send the user to the app settings
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(getString(R.string.permission_need));
                // Setup the message
                alertDialog.setMessage(getString(R.string.permission_notification_message));
                // There is no negative button, and touching outside is disabled below, so the
                // dialog closes only through this button or the back key.
                alertDialog.setPositiveButton(R.string.allow ,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI with this app's name makes the settings intent open this
                        // app's own details page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResultLauncher.launch(intent);
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        }
    }
}
