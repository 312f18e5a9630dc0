/*
 * Runs the app's main reading screen: a toolbar, a navigation drawer holding the book catalog, a
 * banner ad area, and an options menu that opens search, settings, purchases and other screens.
 * The catalog is built from one or two selected bibles stored in the "BIBLE" preferences and is
 * grouped under old, new and deuterocanonical headers. Screens opened for a result send their
 * outcome back through the launchers declared as fields, which either jump to a chapter through
 * VerseManager or reload verses and mark the catalog stale. A stale catalog is rebuilt only when
 * the drawer next opens. Ads are built on resume and on drawer close, and removed on pause and
 * when the catalog is rebuilt.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.BookItem;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.setting.BilingualSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.setting.VoiceSettingActivity;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the reading screen's state: the VerseManager made in onCreate, a flag for a stale catalog,
 * and one result launcher per kind of child screen.
 */
public class MainNewActivity extends BaseActivity {

    /**
     * Static handle to the most recently created instance, set in onCreate; it is not cleared in
     * onDestroy.
     */
    public static MainNewActivity app;
    /**
     * Set to true by any change of bible selection or voice setting, and reset to false by
     * onDrawerOpened after the catalog is rebuilt, so the rebuild happens at most once per change.
     */
    boolean needReloadCatalog = false;
    private VerseManager verseManager;
    /**
     * Launchers are registered in field initializers because AndroidX requires
     * registerForActivityResult to be called before the activity reaches the STARTED state. This
     * launcher is shared by search, view history and bookmarks, and each of them returns a
     * position the same way.
     */
    ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent intent = result.getData();
                    // A screen closed without a result has no extras, and then nothing moves. A
                    // missing "book", "chapter" or "verse" key reads as 0 through getInt.
                    if (intent != null && intent.getExtras() != null) {
                        int bookId = intent.getExtras().getInt("book");
                        int chapterId = intent.getExtras().getInt("chapter");
                        int verseId = intent.getExtras().getInt("verse");
                        String bibleCode = intent.getExtras().getString("bibleCode");
                        // The verse and bible code go into static fields before selectChapter
                        // runs, so the verse view can scroll to that verse once the chapter loads.
                        VerseManager.needScrollVerseId = verseId;
                        VerseManager.needScrollBibleCode = bibleCode;
                        VerseManager.selectChapter(getApplicationContext(), bookId, chapterId);
                    }
                }
            });
    /**
     * Shared by the bible version picker and the bilingual setting screen.
     */
    ActivityResultLauncher<Intent> bibleVersionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only result code 1111 triggers an immediate verse reload. The catalog is
                    // marked stale for any result, including a cancel.
                    if (result.getResultCode() == 1111) {
                        verseManager.reloadVerse(getApplicationContext());
                    }
                    needReloadCatalog = true;
                }
            });
    ActivityResultLauncher<Intent> fontColorLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any return from the font and colour screen reapplies the display settings,
                    // whatever the result code.
                    verseManager.updateUISetting();
                }
            });
    ActivityResultLauncher<Intent> speakLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any return from the voice setting screen reloads the verses and marks the
                    // catalog stale, even when nothing was changed.
                    verseManager.reloadVerse(getApplicationContext());
                    needReloadCatalog = true;
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        app = this;

        // Billing and bible configuration are set up before any view work, because later steps
        // such as makeCatalog and checkTTS read AudioLink state.
        AudioLink.initBilling(this);
        AudioLink.initBibleConfig(this);
        AudioUtil.initConfig(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolBar);
        // A single space, not an empty string, makes the Toolbar create its title and subtitle
        // text views while showing no visible text.
        toolbar.setTitle(" ");
        toolbar.setSubtitle(" ");
        setSupportActionBar(toolbar);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer);
        // The toggle links the drawer to the toolbar's home button. Its open and close callbacks
        // also handle catalog refresh and ads.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_string, R.string.close_string) {
            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                // The catalog is rebuilt into fresh lists and swapped into the existing adapter,
                // so the list view and its click listener stay in place.
                if (needReloadCatalog) {
                    ArrayList<BookItem> parents = new ArrayList<>();
                    ArrayList<List<BookItem>> children = new ArrayList<>();
                    buildCatalog(parents, children);
                    ExpandableListView listView = drawerView.findViewById(R.id.menu_list);
                    CatalogAdapter adapter = (CatalogAdapter) listView.getExpandableListAdapter();
                    adapter.setGroupArray(parents);
                    adapter.setChildArray(children);
                    adapter.notifyDataSetChanged();
                    needReloadCatalog = false;
                    // Ads are removed while the drawer is open, and makeAds in onDrawerClosed
                    // builds them again.
                    removeAds();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                makeAds();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle.syncState();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer from the start edge, which is left in left-to-right layouts.
                drawerLayout.openDrawer(Gravity.START);
            }
        };
        //just set ToolBar two children,setOnClickListener for them.
        for (int i = 0; i <= 1; i++) {
            // Relies on the toolbar having at least two child views at this point; every one of
            // them that is found opens the drawer when tapped.
            View view = toolbar.getChildAt(i);
            view.setOnClickListener(onClickListener);
        }

        // If the package info cannot be read, the exception is swallowed and the version label
        // keeps its layout text.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textView = findViewById(R.id.tvVersion);
            textView.setText("V" + packageInfo.versionName);
        } catch (Exception e) {
        }

        Util.isInstallFromGooglePlay(this);
        // The catalog is built before VerseManager is created. The broadcast receiver is
        // registered last, once the VerseManager it is tied to exists.
        makeCatalog();
        verseManager = new VerseManager(this);
        BroadcastManager broadcastManager = BroadcastManager.getInstance(this, verseManager);
        broadcastManager.registerReceiver(this);
    }

    /**
     * Builds the banner ad unless a purchase or a server flag in the "BIBLE" preferences turned
     * ads off. In that case it removes any ad fragment that is still shown.
     */
    void makeAds() {
        SharedPreferences sharedPref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean billing = sharedPref.getBoolean("billing", false);
        boolean erasedAds = sharedPref.getBoolean("server_erase_ads", false);
        if (billing || erasedAds) {
            removeAds();
            return;
        }
        // With the NO_ADS build flag set, no banner is built at all.
        boolean bValue = Util.getBoolConfigValue("NO_ADS");
        if (!bValue) {
            Object adId = Util.getBuildConfigValue("BANNER_AD_UNIT_ID");
            // The ads module is called through reflection with the activity, the container view id
            // and the ad unit id from the build config. If that call returns null, the error is
            // logged and the activity finishes.
            Object result = Util.invokeStaticMethod("buildBannerAds", "com.jalbeza.adsmodule.AdsUtil", new Class[]{FragmentActivity.class, Integer.class, String.class}, new Object[]{this, R.id.ads_layout, adId});
            if (result == null) {
                Log.e("bibleapp", "build banner ads error");
                finish();
            }
        }
    }

    /**
     * Removes the fragment registered under the ad tag, if there is one. With no such fragment it
     * does nothing.
     */
    void removeAds() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("adFragmentTag");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Picks the bible that will be spoken by text-to-speech: the first selected bible if it
     * qualifies, otherwise the second. It then passes that code and the speed and pitch settings
     * to SpeakPlayService. When neither bible qualifies, nothing is changed.
     */
    void checkTTS() {
        boolean hasTTS = false;
        String bibleCode = null;
        SharedPreferences sharedPref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        // A bible is spoken by TTS when it has no recorded audio or declares a locale
        bibleCode = sharedPref.getString("first_bible_code", null);
        BookItem book = AudioLink.bibleMap.get(bibleCode);
        if (book != null && ((book.getAudioArray() == null && book.getAudioUrl() == null) || book.getLocale() != null)) {
            hasTTS = true;
        }

        if (!hasTTS) {
            // bibleCode is reassigned here. If the second bible does not qualify either, hasTTS
            // stays false and the value is not used.
            bibleCode = sharedPref.getString("second_bible_code", null);
            if (bibleCode != null) {
                book = AudioLink.bibleMap.get(bibleCode);
                if (book != null && ((book.getAudioArray() == null && book.getAudioUrl() == null) || book.getLocale() != null)) {
                    hasTTS = true;
                }
            }
        }

        if (hasTTS) {
            SpeakPlayService.bibleCode = bibleCode;
            SpeakPlayService.setSpeedAndPitch(this);
        }
    }

    /**
     * Checks on a background thread whether a host can be reached, because the DNS lookup and
     * isReachable block; the reachability wait alone can last up to 30 seconds.
     */
    void checkNetwork() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean connected = false;
                try {
                    InetAddress address = InetAddress.getByName("android.bibleapp.example");
                    // An exception from the lookup or from isReachable leaves connected false.
                    // That is treated the same as an unreachable host.
                    connected = address.isReachable(30000);
                } catch (Exception e) {
                    Log.e("bibleapp", "network unreachable!", e);
                }
                if (!connected) {
                    // The failure goes out as a local broadcast on the audio action with status
                    // "onError", so any receiver listening for audio errors shows the message.
                    Intent intent = new Intent();
                    intent.setAction("com.jalbeza.audio");
                    intent.putExtra("status", "onError");
                    intent.putExtra("errorMessage", "network error, please check network!");
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MainNewActivity.this.getApplicationContext());
                    manager.sendBroadcast(intent);
                }
            }
        };
        thread.start();
    }

    /**
     * Builds the catalog data once and creates the adapter and listeners for it. Later refreshes
     * reuse that adapter through buildCatalog in onDrawerOpened.
     */
    void makeCatalog() {
        List<BookItem> parents = new ArrayList<>();
        List<List<BookItem>> children = new ArrayList<>();
        buildCatalog(parents, children);
        initCatalogUI(parents, children);
    }

    void buildCatalog(List<BookItem> parents, List<List<BookItem>> children) {
        // First asks AudioUtil.initCatalog, called through reflection, to fill the lists. It falls
        // back to the local initCatalog when that call reports false. Both fill the lists passed
        // in rather than returning new ones.
        boolean ret = Util.invokeStaticBooleanMethod("initCatalog", AudioUtil.class, new Class[]{Context.class, List.class, List.class}, new Object[]{this, parents, children});
        if (!ret) {
            initCatalog(this, parents, children);
        }
    }

    /**
     * Setting the group indicator to null hides the default expand arrows.
     */
    void initCatalogUI(List<BookItem> parents, List<List<BookItem>> children) {
        ExpandableListView listView = findViewById(R.id.menu_list);
        listView.setGroupIndicator(null);
        CatalogAdapter adapter = new CatalogAdapter(this, parents, children);
        listView.setAdapter(adapter);
        ImageButton button = findViewById(R.id.ib_catalog_font_size);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                // Each tap raises the catalog font size by 6 and wraps back to 16 once it goes
                // past 28. From the default: 16 → 22 → 28 → 34, which is over 28, so 16 again. A
                // stored 20 would go 26, then 32 → 16.
                int size = sharedPref.getInt("catalog_font_size", 16);
                size = size + 6;
                if (size > 28) {
                    size = 16;
                }
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("catalog_font_size", size);
                editor.apply();
                // The adapter only needs a refresh here because the new size is stored in
                // preferences. The adapter is captured from the enclosing method.
                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(final ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
                CatalogAdapter adapter = (CatalogAdapter) parent.getExpandableListAdapter();
                BookItem item = (BookItem) adapter.getChild(groupPosition, childPosition);
                if (item.getItemType() != 0) {
                    return false;
                }
                // The list from getChildArray is changed in place, so the adapter sees the insert
                // or removal after notifyDataSetChanged.
                List<BookItem> subList = adapter.getChildArray().get(groupPosition);
                if (item.isExpanded()) {
                    // An expanded book always has its detail row at childPosition + 1, because
                    // that is where it was inserted. Removing at that index collapses it.
                    subList.remove(childPosition + 1);
                } else {
                    // The detail row is a copy of the book item with its type changed, so the
                    // original row keeps type 0 and its expanded flag.
                    BookItem bookItem = new BookItem(item);
                    bookItem.setItemType(2);
                    subList.add(childPosition + 1, bookItem);
                    // The scroll is posted so it runs after the list has laid out the new row. It
                    // scrolls 80 pixels over 300 ms to bring the row into view.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            parent.smoothScrollBy(80, 300);
                        }
                    });
                }
                item.setExpanded(!item.isExpanded());

                adapter.notifyDataSetChanged();
                // Returning false leaves the list's default child-click handling in effect.
                return false;
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu visibility is worked out again each time the menu is prepared. Build config flags
        // control the paid-version, bible-setting and voice items.
        if (Util.getBoolConfigValue("HAS_PAID")) {
            menu.findItem(R.id.menu_full).setVisible(true);
        } else {
            menu.findItem(R.id.menu_full).setVisible(false);
        }
        menu.findItem(R.id.privacy_policy).setVisible(true);

        // The purchase item shows only when billing has loaded at least one product. clickIAP
        // relies on that list being non-null.
        if (AudioLink.billingList != null && !AudioLink.billingList.isEmpty()) {
            menu.findItem(R.id.menu_iap).setVisible(true);
        } else {
            menu.findItem(R.id.menu_iap).setVisible(false);
        }

        if (Util.getBoolConfigValue("MENU_BIBLE_SETTING")) {
            menu.findItem(R.id.menu_bible_setting).setVisible(true);
        } else {
            menu.findItem(R.id.menu_bible_setting).setVisible(false);
        }
        menu.findItem(R.id.navigation_bible_version).setVisible(true);
        if (!Util.getBoolConfigValue("HAS_TTS")) {
            menu.findItem(R.id.menu_audio_setting).setVisible(false);
            menu.findItem(R.id.menu_tts_setting).setVisible(false);
        } else {
            menu.findItem(R.id.menu_audio_setting).setVisible(true);
            menu.findItem(R.id.menu_tts_setting).setVisible(true);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // After the XML menu is inflated, extra items can be added from a JSON asset whose path is
        // given by the MENU_JSON build config value.
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
        Object json = Util.getBuildConfigValue("MENU_JSON");
        if (json != null) {
            String path = json.toString();
            String str = Util.getTextFromAssetsFile(this, path, "utf-8");
            try {
                // Each JSON entry gives an order, a title, a show-as-action mode and the name of a
                // static AudioUtil method to call with this activity. A parse failure logs the
                // asset path and keeps any items added before it.
                JSONArray array = new JSONArray(str);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    int order = object.optInt("order", 0);
                    String title = object.optString("title");
                    final String method = object.optString("method");
                    // Added items all have id 0, so none of the branches in onOptionsItemSelected
                    // matches them. Their action comes only from this click listener.
                    MenuItem menuItem = menu.add(Menu.NONE, 0, order, title);
                    String action = object.optString("action");
                    if ("always".equalsIgnoreCase(action)) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Util.invokeStaticMethod(method, AudioUtil.class, new Class[]{Activity.class}, new Object[]{MainNewActivity.this});
                            return false;
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("bibleapp", path, e);
            }

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.navigation_next) {
            VerseManager.goNext(this);
        } else if (id == R.id.navigation_previous) {
            VerseManager.goPrevious(this);
        } else if (id == R.id.navigation_bible_version) {
            clickBibleVersion(item);
        } else if (id == R.id.navigation_search) {
            clickSearch();
        } else if (id == R.id.menu_forum) {
            clickForum();
        } else if (id == R.id.menu_iap) {
            clickIAP();
        } else if (id == R.id.menu_full) {
            clickAdFree();
        } else if (id == R.id.menu_rate) {
            clickRate();
        } else if (id == R.id.menu_background) {
            clickFontColorSetting();
        } else if (id == R.id.menu_bible_setting) {
            clickBibleSetting();
        } else if (id == R.id.menu_audio_setting) {
            clickSpeakSetting();
        } else if (id == R.id.menu_tts_setting) {
            clickGoogleSetting();
        } else if (id == R.id.menu_tts_engine) {
            clickEngineSetting();
        } else if (id == R.id.menu_feedback) {
            clickEmail();
        } else if (id == R.id.menu_note) {
            clickNotes();
        } else if (id == R.id.menu_bookmark) {
            clickBookmarks();
        } else if (id == R.id.menu_view_history) {
            clickViewHistory();
        } else if (id == R.id.privacy_policy) {
            clickPrivacyPolicy();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the store listing for this package. The configured store URL decides between the amzn
     * scheme and the market scheme.
     */
    void clickRate() {
        String url = (String) Util.getBuildConfigValue("APP_STORE_URL");
        try {
            Uri uri;
            if (url != null && url.indexOf("amazon.com") > 0) {
                uri = Uri.parse("amzn://apps/android?p=" + getPackageName());
            } else {
                uri = Uri.parse("market://details?id=" + getPackageName());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Uri uri;
            if (url != null) {
                uri = Uri.parse(url.replaceAll("%PACKAGE_NAME%", getPackageName()));
            } else {
                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    public void clickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        searchLauncher.launch(intent);
    }

    void clickForum() {
        startActivity(new Intent(this, ForumActivity.class));
    }

    /**
     * History uses the search launcher, so picking an entry returns a position and jumps there in
     * the same way as a search result.
     */
    void clickViewHistory() {
        Intent intent = new Intent(this, ViewHistoryActivity.class);
        searchLauncher.launch(intent);
    }

    /**
     * A user_id of 0 or below means not signed in. Sign-in receives the forum target and
     * TAB_MY_POST so it can continue there.
     */
    public void clickNotes() {
        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        Long userId = preferences.getLong("user_id", 0);
        if (userId <= 0) {
            Intent intent = new Intent(this, SigninActivity.class);
            intent.putExtra("dist_class", "forum");
            intent.putExtra("tab_index", ForumActivity.TAB_MY_POST);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(this, ForumActivity.class);
        intent.putExtra("tab_index", ForumActivity.TAB_MY_POST);
        startActivity(intent);
    }

    /**
     * Bookmarks also return through the search launcher, so choosing one moves the reader to that
     * book, chapter and verse.
     */
    public void clickBookmarks() {
        Intent intent = new Intent(this, BookmarksActivity.class);
        searchLauncher.launch(intent);
    }

    /**
     * Shows a six-item dialog for choosing bibles only when neither NEED_ENGLISH nor
     * HAS_THIRD_BIBLE is set. Otherwise it opens the bilingual setting screen.
     */
    public void clickBibleVersion(MenuItem item) {
        boolean needEnglish = Util.getBoolConfigValue("NEED_ENGLISH");
        boolean hasThirdBible = Util.getBoolConfigValue("HAS_THIRD_BIBLE");
        if (!needEnglish && !hasThirdBible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_bible_version);
            final String[] items = new String[6];
            items[0] = getResources().getString(R.string.first_bible);
            items[1] = getResources().getString(R.string.second_bible);
            items[2] = getResources().getString(R.string.remove_first_bible);
            items[3] = getResources().getString(R.string.remove_second_bible);
            items[4] = getResources().getString(R.string.switch_bible);
            items[5] = getResources().getString(android.R.string.cancel);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choices 0 and 1 are passed straight on as the slot index, first or second
                    // bible. Choice 5, Cancel, matches no branch and just closes the dialog.
                    if (which < 2) {
                        selectBibleVersion(which);
                    } else if (which == 2) {
                        removeFirstBible();
                    } else if (which == 3) {
                        removeSecondBible();
                    } else if (which == 4) {
                        switchBibleVersion();
                    }
                }
            });
            builder.show();
        } else {
            clickBibleSetting();
        }
    }

    /**
     * The slot index goes to BibleVersionActivity. Its result comes back through
     * bibleVersionLauncher, which decides whether verses are reloaded.
     */
    public void selectBibleVersion(int index) {
        Intent intent = new Intent(this, BibleVersionActivity.class);
        intent.putExtra("index", index);
        bibleVersionLauncher.launch(intent);
    }

    /**
     * Drops the first bible by moving the second code into the first slot and removing the second
     * key. Like the other two edits below it, it needs both codes to be set; otherwise it only
     * shows a hint.
     */
    private void removeFirstBible() {
        SharedPreferences sharedPref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String first_bible_code = sharedPref.getString("first_bible_code", null);
        String second_bible_code = sharedPref.getString("second_bible_code", null);
        if (first_bible_code != null && second_bible_code != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("first_bible_code", second_bible_code);
            editor.remove("second_bible_code");
            // apply writes asynchronously, but the in-memory preferences are updated at once, so
            // reloadVerse already reads the new codes.
            editor.apply();
            verseManager.reloadVerse(this);
            needReloadCatalog = true;
        } else {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the first bible and removes the second code. Writing the first code back leaves its
     * value unchanged.
     */
    private void removeSecondBible() {
        SharedPreferences sharedPref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String first_bible_code = sharedPref.getString("first_bible_code", null);
        String second_bible_code = sharedPref.getString("second_bible_code", null);
        if (first_bible_code != null && second_bible_code != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("first_bible_code", first_bible_code);
            editor.remove("second_bible_code");
            editor.apply();
            verseManager.reloadVerse(this);
            needReloadCatalog = true;
        } else {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the two bible codes in a single commit, so the reader and the catalog show them in the
     * reverse order.
     */
    private void switchBibleVersion() {
        SharedPreferences sharedPref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        String first_bible_code = sharedPref.getString("first_bible_code", null);
        String second_bible_code = sharedPref.getString("second_bible_code", null);
        if (first_bible_code != null && second_bible_code != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("first_bible_code", second_bible_code);
            editor.putString("second_bible_code", first_bible_code);
            editor.apply();
            verseManager.reloadVerse(this);
            needReloadCatalog = true;
        } else {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
        }
    }

    void clickFontColorSetting() {
        Intent intent = new Intent(this, FontColorSettingActivity.class);
        fontColorLauncher.launch(intent);
    }

    void clickTest() {
        startActivity(new Intent(this, TestActivity.class));
    }

    /**
     * Lists each billing product's title plus a final Cancel entry. With two products the array
     * has length 3: choices 0 and 1 buy, choice 2 cancels.
     */
    void clickIAP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.iap_title));
        final String[] titleArray = new String[AudioLink.billingList.size() + 1];
        for (int i = 0; i < AudioLink.billingList.size(); i++) {
            titleArray[i] = AudioLink.billingList.get(i).get("title");
        }
        titleArray[AudioLink.billingList.size()] = getResources().getString(android.R.string.cancel);
        final MainNewActivity activity = this;
        builder.setItems(titleArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < titleArray.length - 1) {
                    String product_id = AudioLink.billingList.get(which).get("product_id");
                    String product_type = AudioLink.billingList.get(which).get("product_type");
                    // The purchase goes through the IAB module by reflection, with the product id
                    // and type taken from the chosen map.
                    Util.invokeStaticMethod("buy", "com.jalbeza.iabmodule.IABUtil", new Class[]{Activity.class, String.class, String.class}, new Object[]{activity, product_id, product_type});
                }
            }
        });
        builder.show();
    }

    void clickAdFree() {
        Util.goPaidVersion(this);
    }

    /**
     * Opens the store page for the Google text-to-speech engine, with a fallback to the web page
     * when no store app handles the market scheme.
     */
    void clickGoogleSetting() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
        }
    }

    /**
     * Opens the system text-to-speech settings by action name. Any failure to start it shows a
     * hint instead.
     */
    void clickEngineSetting() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable e) {
            Snackbar.make(findViewById(R.id.main_layout), R.string.google_tts_toast, Snackbar.LENGTH_LONG).show();
        }
    }

    void clickSpeakSetting() {
        Intent intent = new Intent(this, VoiceSettingActivity.class);
        speakLauncher.launch(intent);
    }

    /**
     * The bilingual setting screen shares bibleVersionLauncher, so returning from it is treated
     * like a version change.
     */
    void clickBibleSetting() {
        Intent intent = new Intent(this, BilingualSettingActivity.class);
        bibleVersionLauncher.launch(intent);
    }

    void clickEmail() {
        // The subject comes from a string resource looked up by name, so a build can override it.
        // A fixed subject is used when no such resource exists.
        String subject = Util.getStringByIdName(this, "suggestion_email_subject");
        if (subject == null) {
            subject = "[Android]Suggestions for Burmese Bible";
        }
        Util.sendEmail(this, "feedback@bibleapp.example", subject, "");
    }

    /**
     * Any failure to open the policy page is logged and shown to the user as the exception's
     * message.
     */
    void clickPrivacyPolicy() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bibleapp.example/bible/privacy_policy.html"));
            startActivity(intent);
        } catch (Throwable e) {
            Log.e("bibleapp", "http://www.bibleapp.example/bible/privacy_policy.html", e);
            Snackbar.make(getWindow().getDecorView(), "Error:" + e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    public VerseManager getVerseManager() {
        return verseManager;
    }

    /**
     * Fills the groups and their child lists from the first bible's book names. When a second
     * bible is set, each book's label and chapter count are merged with it. If the first bible has
     * no language or no book names, it returns early and leaves both lists empty.
     */
    void initCatalog(Context context, List<BookItem> parents, List<List<BookItem>> children) {
        SharedPreferences sharedPref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String first_bible_code = sharedPref.getString("first_bible_code", null);
        String second_bible_code = sharedPref.getString("second_bible_code", null);

        String language = AudioLink.getLanguage(first_bible_code);
        String[] bookNames = AudioLink.getBookNameArray(first_bible_code);
        if (language == null || bookNames == null) {
            return;
        }
        List<String> bookNames1 = null;
        List<String> bookNames2 = null;
        int[] chapterCount1 = AudioLink.getChapterCountArray(first_bible_code);
        String[] abbrArray1 = AudioLink.getBookNameAbbrArray(first_bible_code);
        String[] abbrArray2 = null;
        int[] chapterCount2 = null;
        bookNames1 = Arrays.asList(bookNames);
        if (second_bible_code != null) {
            abbrArray2 = AudioLink.getBookNameAbbrArray(second_bible_code);
            chapterCount2 = AudioLink.getChapterCountArray(second_bible_code);
            String[] tmpArray = AudioLink.getBookNameArray(second_bible_code);
            if (tmpArray != null) {
                bookNames2 = Arrays.asList(tmpArray);
            }
        }
        // Splits the old testament from the rest by book id. Sequential ids 1 to 39 are old, since
        // the check is id < 40. With book numbers turned on, the limit is 470.
        int oldTestamentMax = 40;
        if (BibleConfig.useBookNumber) {
            oldTestamentMax = 470;
        }
        int[] bookNumberArray = AudioLink.getBookNumberArray(first_bible_code);
        List<BookItem> oldTestamentBooks = new ArrayList<BookItem>();
        List<BookItem> newTestamentBooks = new ArrayList<BookItem>();
        List<BookItem> deuterocanonicalBooks = new ArrayList<BookItem>();
        for (int i = 0; i < bookNames1.size(); i++) {
            BookItem item = new BookItem();
            // With book numbers turned on, the id comes from the bible's number array, and 0 is
            // used when that array is missing or shorter than the name list.
            if (BibleConfig.useBookNumber) {
                int book_id = 0;
                if (bookNumberArray != null && i < bookNumberArray.length) {
                    book_id = bookNumberArray[i];
                }
                item.setId(book_id);
            } else {
                item.setId(i + 1);
            }
            if (chapterCount2 == null) {
                item.setChapters(chapterCount1[i]);
            } else {
                // A book shows the larger chapter count of the two bibles. A second array that is
                // too short counts as 0, so the first bible's count is used.
                item.setChapters(Math.max(chapterCount1[i], i < chapterCount2.length ? chapterCount2[i] : 0));
            }
            StringBuilder builder = new StringBuilder();
            if (!bookNames1.get(i).isEmpty()) {
                builder.append(bookNames1.get(i));
            }
            if (abbrArray1 != null && !abbrArray1[i].isEmpty()) {
                builder.append("(" + abbrArray1[i] + ")");
            }
            StringBuilder builder2 = new StringBuilder();
            // With book numbers, the second bible's name is looked up by id rather than by
            // position, so the two books still match when the bibles order them differently.
            if (second_bible_code != null && bookNames2 != null && i < bookNames2.size()) {
                if (BibleConfig.useBookNumber) {
                    int book_id = item.getId();
                    String bookName = AudioLink.getBookNameByBookId(second_bible_code, book_id);
                    if (bookName != null && !bookName.isEmpty()) {
                        builder2.append(bookName);
                    }
                } else {
                    builder2.append(bookNames2.get(i));
                }
            }
            if (abbrArray2 != null && i < abbrArray2.length) {
                if (BibleConfig.useBookNumber) {
                    int book_id = item.getId();
                    String abbr = AudioLink.getBookNameAbbrByBookId(second_bible_code, book_id);
                    if (abbr != null && !abbr.isEmpty()) {
                        builder2.append("(" + abbr + ")");
                    }
                } else {
                    builder2.append("(" + abbrArray2[i] + ")");
                }
            }
            // The label is "Name(Abbr)" from the first bible, plus the second bible's label on a
            // new line unless the two are equal ignoring case. For example, "Genesis(Gen)" in both
            // gives a single line. If the first part is empty, only the second part is used.
            if (builder.length() > 0) {
                if (builder2.length() > 0 && !builder.toString().equalsIgnoreCase(builder2.toString())) {
                    builder.append("\n" + builder2.toString());
                }
            } else if (builder2.length() > 0) {
                builder.append(builder2.toString());
            }
            item.setName(builder.toString());
            item.setItemType(0);
            // Books with an id under the limit are old testament. Positions 66 and above in a list
            // of more than 66 books are deuterocanonical, and all other books are new testament.
            // With 73 books and sequential ids, position 66 (id 67) is the first deuterocanonical
            // book.
            if (item.getId() < oldTestamentMax) {
                oldTestamentBooks.add(item);
            } else if (bookNames1.size() > 66 && i >= 66) {
                deuterocanonicalBooks.add(item);
            } else {
                newTestamentBooks.add(item);
            }
        }

        int testament1 = AudioLink.getTestament(first_bible_code);
        int testament2 = AudioLink.getTestament(second_bible_code);
        // By these checks, a testament value of 0 adds both the old and new groups, 1 adds only
        // the old group and 2 adds only the new group. The group is added when either of the two
        // bibles calls for it.
        if (testament1 < 2 || testament2 < 2) { //old
            BookItem parentItem = new BookItem();
            StringBuilder builder = new StringBuilder();
            String old1 = AudioLink.getOldTestament(first_bible_code);
            String old2 = AudioLink.getOldTestament(second_bible_code);
            // Header text falls back from the bible's own label, to a build config value, and then
            // (for the first bible only) to a string resource. A second label is added only when
            // it differs from the first.
            if (old1 == null || old1.isEmpty()) {
                old1 = (String) Util.getBuildConfigValue("OLD_TESTAMENT");
            }
            if (old2 == null || old2.isEmpty()) {
                old2 = (String) Util.getBuildConfigValue("OLD_TESTAMENT_SECOND");
            }
            if (old1 == null) {
                builder.append(getResources().getString(R.string.old_testament));
            } else {
                builder.append(old1);
            }
            if (old2 != null && !old2.equals(old1)) {
                builder.append("\n" + old2);
            }
            parentItem.setName(builder.toString());
            parents.add(parentItem);
            // A group item's chapter field holds the number of books in the group. parents and
            // children are appended together so their indexes stay aligned for the adapter.
            parentItem.setChapters(oldTestamentBooks.size());
            children.add(oldTestamentBooks);
        }
        if (testament1 == 0 || testament1 == 2 || testament2 == 0 || testament2 == 2) { //new
            BookItem parentItem = new BookItem();
            StringBuilder builder = new StringBuilder();
            String new1 = AudioLink.getNewTestament(first_bible_code);
            String new2 = AudioLink.getNewTestament(second_bible_code);
            if (new1 == null || new1.isEmpty()) {
                new1 = (String) Util.getBuildConfigValue("NEW_TESTAMENT");
            }
            if (new2 == null || new2.isEmpty()) {
                new2 = (String) Util.getBuildConfigValue("NEW_TESTAMENT_SECOND");
            }
            if (new1 == null) {
                builder.append(getResources().getString(R.string.new_testament));
            } else {
                builder.append(new1);
            }
            if (new2 != null && !new2.equals(new1)) {
                builder.append("\n" + new2);
            }
            parentItem.setName(builder.toString());
            parents.add(parentItem);
            parentItem.setChapters(newTestamentBooks.size());
            children.add(newTestamentBooks);
        }

        // The deuterocanonical group is added whenever the first bible lists more than 66 books.
        // Unlike the other two headers, its second label is appended whenever one is found, even
        // if it matches the first.
        if (bookNames1.size() > 66) {//Deuterocanonical
            BookItem parentItem = new BookItem();
            StringBuilder builder = new StringBuilder();
            String dc1 = AudioLink.getDeuterocanonical(first_bible_code);
            String dc2 = AudioLink.getDeuterocanonical(second_bible_code);
            if (dc1 == null || dc1.isEmpty()) {
                dc1 = (String) Util.getBuildConfigValue("DEUTEROCANONICAL");
            }
            if (dc2 == null || dc2.isEmpty()) {
                dc2 = (String) Util.getBuildConfigValue("DEUTEROCANONICAL_SECOND");
            }
            if (dc1 == null) {
                builder.append(getResources().getString(R.string.deuterocanonical));
            } else {
                builder.append(dc1);
            }
            if (dc2 != null) {
                builder.append("\n" + dc2);
            }
            parentItem.setName(builder.toString());
            parents.add(parentItem);
            parentItem.setChapters(deuterocanonicalBooks.size());
            children.add(deuterocanonicalBooks);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // An intent that reaches this running activity jumps to a chapter only when it carries
        // both book_id and chapter_id.
        if (extras != null && extras.containsKey("book_id") && extras.containsKey("chapter_id")) {
            int book_id = extras.getInt("book_id");
            int chapter_id = extras.getInt("chapter_id");
            Log.e("bibleapp", "onNewIntent book_id:" + book_id + " chapter_id:" + chapter_id);
            VerseManager.selectChapter(this, book_id, chapter_id);
        }
    }

    /**
     * The network check and the TTS check rerun on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // checkNetwork returns at once and reports later through its thread; checkTTS runs to
        // completion here.
        checkNetwork();
        checkTTS();
    }

    /**
     * Ads are made on every resume and removed again in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        makeAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with makeAds in onResume, so the ad fragment only exists while the screen is in
        // the foreground.
        removeAds();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only when audio is idle. While playback continues, the
        // registration stays in place after this activity is destroyed.
        if (!AudioPlayer.getInstance().isPlaying()) {
            BroadcastManager broadcastManager = BroadcastManager.getInstance(this, verseManager);
            broadcastManager.unRegisterReceiver(this);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantedPermissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, grantedPermissions, grantResults);
        // Only the first permission result is checked. A denial shows the storage permission hint,
        // and a grant needs no action here.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Snackbar.make(findViewById(R.id.main_frame), R.string.storage_permission_toast, Snackbar.LENGTH_LONG).show();
        }
    }

}
