/*
 * Lets the user pick a bible version from an expandable list grouped by language, built from
 * AudioLink's language and bible lists and shown through CatalogAdapter. While started it listens
 * on the local broadcast bus: download updates drive the adapter's current DownloadButton, a
 * version broadcast reloads the lists after a remote refresh, and an onSelectChapter broadcast
 * closes the screen. The index extra from the launching intent marks the previously chosen
 * version, and index 0 hides the delete item that clears the second bible code. Unless billing is
 * recorded in preferences, ads are loaded at creation through reflective calls; an interstitial is
 * requested on every stop.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

public class BibleVersionActivity extends BaseActivity {

    /**
     * Taken from the index intent extra, default 0; 0 hides the delete_bible item in
     * onCreateOptionsMenu.
     */
    private int bibleIndex;
    /**
     * The adapter is handed these same list objects, so initBibleList refills them in place
     * instead of replacing them, and notifyDataSetChanged then shows the new contents.
     */
    List<BookItem> groupArray = new ArrayList<>();
    List<List<BookItem>> childArray = new ArrayList<>();
    /**
     * Registered only between onStart and onStop, so broadcasts sent while the screen is stopped
     * are not handled.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bible_version);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.select_bible_version);
        
        // Ad loading is skipped once billing is true. The rewarded interstitial id falls back to
        // the plain interstitial id, and if neither build config value exists nothing is loaded;
        // the ad module is reached by class name through Util.invokeStaticMethod.
        if (!getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("billing", false)) {
            Object rewardedInterstitialId = Util.getBuildConfigValue("ADMOB_REWARDED_INTERSTITIAL_ID");
            if (rewardedInterstitialId == null) {
                rewardedInterstitialId = Util.getBuildConfigValue("INTERSTITIAL_AD_UNIT_ID");
            }
            if (rewardedInterstitialId != null) {
                Util.invokeStaticMethod("loadRewardedInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class[]{Context.class, String.class}, new Object[]{this, rewardedInterstitialId});
            }
        }

        Intent intent = this.getIntent();
        bibleIndex = intent.getIntExtra("index", 0);

        // The lists must be filled before initBibleListUI builds the adapter from them.
        initBibleList();
        initBibleListUI();
    }

    void handleBroadcast(Intent intent) {
        // Result of refreshBibleVersion: the progress HUD is dismissed whether or not it failed;
        // on success the config is reloaded and the lists rebuilt in place before the adapter is
        // notified.
        if (intent.getAction().equals("com.jalbeza.bible.version")) {
            KProgressHUD.dismissStatic(this);
            String error = intent.getStringExtra("error");
            if(error != null && error.length()>0) {
                Snackbar.make(Util.getActivityRootView(this), error, Snackbar.LENGTH_LONG).show();
                return;
            }
            AudioLink.initBibleConfig(this);
            initBibleList();
            ExpandableListView listView = this.findViewById(R.id.bible_list);
            CatalogAdapter adapter = (CatalogAdapter) listView.getExpandableListAdapter();
            adapter.notifyDataSetChanged();
            return;
        }
        // Sent by this screen's back and delete actions; receiving it closes the screen.
        if (intent.getAction().equals("com.jalbeza.audio")
                && intent.getStringExtra("status").equals("onSelectChapter")) {
            this.finish();
            return;
        }
        // Other broadcasts carry a download update as Object[]: index 0 is a TaskRunner status
        // code, and index 1 is the progress int for DOWNLOAD_PROGRESS or the Throwable for
        // DOWNLOAD_ERROR.
        Object[] data = (Object[]) intent.getSerializableExtra("param");
        if (data == null)
            return;

        int status = (int) data[0];
        ExpandableListView listView = this.findViewById(R.id.bible_list);
        CatalogAdapter adapter = (CatalogAdapter) listView.getExpandableListAdapter();
        // Updates go to the one button the adapter marked as current; with none set, the update is
        // dropped.
        DownloadButton downloadButton = adapter.currentDownloadButton;
        if (downloadButton == null)
            return;
        switch (status) {
            case TaskRunner.DOWNLOAD_START:
                downloadButton.startDownload();
                downloadButton.startSpin();
                break;
            case TaskRunner.DOWNLOAD_PROGRESS:
                // Example: data {DOWNLOAD_PROGRESS, 42} sets the button's progress to 42.
                downloadButton.setDownloadProgress((int) data[1]);
                break;
            case TaskRunner.DOWNLOAD_ERROR:
                Throwable throwable = (Throwable) data[1];
                // The message is the localized download_error text, a colon, then the throwable's
                // message.
                String result = getResources().getString(R.string.download_error) + ":" + throwable.getMessage();
                Snackbar.make(this, Util.getActivityRootView(this), result, Snackbar.LENGTH_SHORT).show();
                downloadButton.reset();
                break;
            case TaskRunner.DOWNLOAD_SUCCESS:
                downloadButton.setDownloadSuccess();
                String sucMsg = getResources().getString(R.string.download_success);
                // Redraws the rows so the downloaded version shows its new state.
                adapter.notifyDataSetChanged();
                Snackbar.make(this, Util.getActivityRootView(this), sucMsg, Snackbar.LENGTH_SHORT).show();
                break;
            case TaskRunner.DOWNLOAD_FILE_EXIST:
                // The file was already present: only the spinner stops and a snackbar says so; the
                // button is not reset.
                downloadButton.stopSpin();
                String rsp = getResources().getString(R.string.file_downloaded_toast);
                Snackbar.make(this, Util.getActivityRootView(this), rsp, Snackbar.LENGTH_SHORT).show();
                break;
            case TaskRunner.DOWNLOAD_FINISH:
                downloadButton.stopSpin();
                break;
        }
    }


    void initBibleList() {
        groupArray.clear();
        childArray.clear();
        // With NEED_ENGLISH only the first language group is kept, while childArray still receives
        // every entry of AudioLink.bibleList.
        if(Util.getBoolConfigValue("NEED_ENGLISH")){
            groupArray.add(AudioLink.languageList.get(0));// 只保留英语
        }else {
            groupArray.addAll(AudioLink.languageList);
        }
        childArray.addAll(AudioLink.bibleList);
    }

    void initBibleListUI() {
        ExpandableListView listView = this.findViewById(R.id.bible_list);
        listView.setGroupIndicator(null);  //去掉默认带的箭头

        CatalogAdapter adapter = new CatalogAdapter(this, groupArray, childArray);
        listView.setAdapter(adapter);

        // 选中之前的版本
        Intent intent = this.getIntent();
        // Same extra as bibleIndex, so the adapter can mark the previously chosen version.
        adapter.bibleIndex = intent.getIntExtra("index", 0);

        // Groups whose BookItem reports isExpanded() start opened.
        for(int i = 0;i < groupArray.size();i++) {
            if(groupArray.get(i).isExpanded()) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Three actions share one receiver; handleBroadcast tells them apart by action and extras.
     */
    void beginReceiveBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbeza.database.download");
        intentFilter.addAction("com.jalbeza.audio");
        intentFilter.addAction("com.jalbeza.bible.version");
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Removes only the second bible code, then closes the screen and broadcasts onSelectChapter on
     * the local bus so registered receivers react to the change.
     */
    void deleteSecondBible() {
        SharedPreferences spf = getSharedPreferences("BIBLE", MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.remove("second_bible_code");
        editor.apply();

        this.finish();

        Intent intent2 = new Intent();
        intent2.setAction("com.jalbeza.audio");
        intent2.putExtra("status", "onSelectChapter");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleVersionActivity.this);
        localBroadcastManager.sendBroadcast(intent2);
    }

    void refreshBibleVersion() {
        // The HUD stays up until the com.jalbeza.bible.version broadcast reaches handleBroadcast.
        KProgressHUD.showOnUniThread(this);
        AudioLink.crawlBibleVerion(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        beginReceiveBroadcast();
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, pairing with the registration in onStart.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleVersionActivity.this);
        localBroadcastManager.unregisterReceiver(receiver);

        super.onStop();
        
        // An interstitial is requested each time the screen stops; a null return from the
        // reflective call is reported with a toast.
        Object unlockId = Util.getBuildConfigValue("INTERSTITIAL_AD_UNIT_ID");
        if (Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class[]{Activity.class, Boolean.class, String.class}, new Object[]{this, false, unlockId}) == null) {
            Toast.makeText(this, "Open Interstitial Ad Error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bible_version, menu);

        // Delete is offered only when a non-zero index was passed in.
        if (bibleIndex == 0) {
            menu.removeItem(R.id.delete_bible);
        }
        if(Util.getBoolConfigValue("CONFIG_FILE_REMOTE")) {
            // The refresh item is added in code with id 0; its listener returns false, so the
            // click is also passed to onOptionsItemSelected, where id 0 matches neither branch and
            // goes to the superclass.
            MenuItem item = menu.add(0, 0, 0, "");
            item.setIcon(R.drawable.refresh);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    refreshBibleVersion();
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Replaces the base back handling: besides finishing, it broadcasts onSelectChapter as
        // deleteSecondBible does.
        if (id == R.id.back) {
            this.finish();

            Intent intent2 = new Intent();
            intent2.setAction("com.jalbeza.audio");
            intent2.putExtra("status", "onSelectChapter");

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.sendBroadcast(intent2);
            return true;
        }

        if (id == R.id.delete_bible) {
            deleteSecondBible();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
