/*
 * Shows a pull-to-refresh list of forum topics for one of four tabs (latest, this app, followed,
 * my posts), loads it page by page from the server, and keeps the audio rows on screen in step
 * with the player and the downloader. requestRemote clears the adapter and asks for page 0, and
 * loadMore asks for the tab's page counter plus one. Both go through requestUrl, which parses the
 * JSON reply, stops the spinner and HUD, and hands the topics to the adapter on the UI thread. It
 * runs their callback, which sets or advances the counter, only when a non-empty topic list comes
 * back. While the fragment is resumed, a local broadcast receiver passes audio status intents to
 * static doAudio... methods. Each of these walks the visible rows that hold an AudioView and
 * updates their play button, seek bar, duration text or download button.
 */
package com.jalbeza.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.FileDeleteListener;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.lang.ref.WeakReference;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Implements FileDeleteListener so that onFileDeleted can recheck the download buttons of the
 * visible rows against the files on disk.
 */
public class ForumFragment extends Fragment implements FileDeleteListener {
    /**
     * Set in onViewCreated and used for every lookup of the RecyclerView, so refresh, addNewNote
     * and onFileDeleted need the view to exist before they are called.
     */
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Used for the server URL, the package name, the login user id and the HTTP request; onCreate
     * replaces whatever the constructor stored.
     */
    private Activity mActivity;
    /**
     * Lets onResume load the list only on the first resume; later resumes keep the rows already
     * shown.
     */
    private boolean isFirstLoad = true;

    /**
     * The last page loaded for each tab, starting at 0; only the counter of currentForumTab is
     * ever read or changed. After a refresh loads p=0 the counter becomes 1, so the next loadMore
     * asks for p=2 and, if topics come back, sets it to 2.
     */
    private int currentLatestPage;
    private int currentThisAppPage;
    private int currentFollowPage;
    private int currentMyPostPage;

    // 标识当前的分享列表标签
    private final int currentForumTab;

    /**
     * The system recreates a Fragment through its public no-argument constructor, so this one
     * falls back to the latest tab and leaves the activity to onCreate.
     */
    public ForumFragment() {
        this.currentForumTab = ForumActivity.TAB_LATEST;
    }

    /**
     * Chooses which tab's URLs and page counter this instance uses for its whole life, since
     * currentForumTab is final.
     */
    public ForumFragment(Activity mActivity, int currentForumTab) {
        this.currentForumTab = currentForumTab;
        this.mActivity = mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is there only once the fragment is attached, not in a constructor.
        this.mActivity = Util.getActivityFromContext(getContext());
    }

    /**
     * Only inflates the layout; the list is set up in onViewCreated once the views exist.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // 加载 layout
        View root = inflater.inflate(
                R.layout.swipe_refresh_layout, container, false);

        return root;
    }

    /**
     * Wires the list: a vertical layout manager, an adapter that is given the loadMore consumer,
     * and a pull gesture that reloads page 0.
     */
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);

        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));

        // The adapter keeps the loadMore consumer, so the consumer reaches the activity only
        // through a weak reference.
        WeakReference<Activity> mWeakReferenceActivity = new WeakReference<>(this.mActivity);
        // Shows the HUD before asking for the next page; requestUrl dismisses it on both the
        // success and the error path.
        Consumer<Object> loadMore = o -> {
            KProgressHUD.showOnUniThread(mWeakReferenceActivity.get());
            this.loadMore();
        };

        recyclerView.setAdapter(new ForumAdapter(mActivity, null, loadMore));

        // The pull gesture calls requestRemote directly rather than refresh, because the layout
        // already shows its own spinner during the gesture.
        mRefreshLayout.setOnRefreshListener(this::requestRemote);
    }

    /**
     * onViewCreated has run by now, so the first refresh can use mRefreshLayout. The receiver is
     * registered on every resume and paired with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isFirstLoad) {
            this.refresh();
            isFirstLoad = false;
        }

        if (getActivity() != null) {
            // 监听播放状态更改信息，用于更新 UI
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalbeza.audio");
            // Kept in a field so onPause can unregister the same receiver; it stays null until a
            // resume finds an activity.
            localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.localBroadcastManager != null) {
            this.localBroadcastManager.unregisterReceiver(audioReceiver);
        }
    }

    /**
     * Starts an asynchronous request through HttpUtil and handles the reply in two callbacks. View
     * changes are posted with runOnUiThread. callback runs only for code 200 with a non-empty
     * topic_list, so a page counter moves only when topics were actually received.
     */
    private void requestUrl(String url, Consumer<Object> callback) {
        // The pending request reaches the fragment and the activity only through these weak
        // references.
        WeakReference<ForumFragment> mWeakReferenceSelf = new WeakReference<>(this);
        WeakReference<Activity> mWeakReferenceActivity = new WeakReference<>(this.mActivity);
        Consumer<byte[]> successCallback = bytes -> {
            // Dismissed first on every reply, which matches the HUD shown by the loadMore
            // consumer.
            KProgressHUD.dismissStatic(mWeakReferenceActivity.get());
            // 为了能够操作 View 元素，必须在主线程(UI线程)中运行
            mWeakReferenceActivity.get().runOnUiThread(
                    () -> mWeakReferenceSelf.get().mRefreshLayout.setRefreshing(false));

            JSONObject result = JSONValue.optParseJSONObject(bytes);
            // 返回内容无法解析时提示服务器错误，保持原有列表不变
            if (result == null) {
                mWeakReferenceActivity.get().runOnUiThread(() -> Toast.makeText(
                        mWeakReferenceActivity.get(), R.string.server_error, Toast.LENGTH_SHORT).show());
                return;
            }

            // A code of 200 means the topics are usable; any other code shows the server's msg
            // text as a toast and leaves the list and page counters unchanged.
            if (result.optInt("code") == 200) {
                JSONArray topicList = (JSONArray) result.get("topic_list");
                // A missing or empty list means there are no more pages. The callback is skipped,
                // so the counter stays put: if loadMore asked for p=5 and got nothing, the counter
                // stays 4 and the next scroll asks for p=5 again.
                if (topicList == null || topicList.isEmpty()) {
                    mWeakReferenceActivity.get().runOnUiThread(() -> Toast.makeText(mWeakReferenceActivity.get(),
                            R.string.no_more_data, Toast.LENGTH_SHORT).show());
                    return;
                }

                // The adapter update is posted to the UI thread, but callback runs right away on
                // the current thread, so the page counter can change before the rows appear.
                mWeakReferenceActivity.get().runOnUiThread(() -> setTopicJson(mWeakReferenceActivity.get(), result));
                if (callback != null) {
                    callback.accept(null);
                }

                return;
            }

            String msg = result.getAsString("msg");
            mWeakReferenceActivity.get().runOnUiThread(() -> Toast.makeText(
                    mWeakReferenceActivity.get(), msg, Toast.LENGTH_SHORT).show());
        };

        // On a failed request the HUD and spinner are stopped and the message is shown; no page
        // counter changes.
        Consumer<String> errorCallback = message -> {
            KProgressHUD.dismissStatic(mWeakReferenceActivity.get());
            Runnable r = () -> {
                mWeakReferenceSelf.get().mRefreshLayout.setRefreshing(false);
                Toast.makeText(mWeakReferenceActivity.get(), message, Toast.LENGTH_SHORT).show();
            };
            mWeakReferenceActivity.get().runOnUiThread(r);
        };

        HttpUtil.requestAsync(this.mActivity, url, null, successCallback, errorCallback);
    }

    /**
     * Puts one topic at the top of the current list and redraws it; nothing happens if the adapter
     * is not a ForumAdapter.
     */
    public void addNewNote(JSONObject topic) {
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof ForumAdapter) {
            ForumAdapter forumAdapter = (ForumAdapter) adapter;
            forumAdapter.addOneTopicToTop(topic);
            forumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the whole reply object to the adapter, which adds its topics to the rows it already
     * holds, then redraws the list.
     */
    private void setTopicJson(Activity mActivity, JSONObject topicJson) {
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof ForumAdapter) {
            ForumAdapter forumAdapter = (ForumAdapter) adapter;
            forumAdapter.addTopicList(topicJson);
            forumAdapter.notifyDataSetChanged();
        }
    }

    // 加载更多
    void loadMore() {
        // Builds the URL of the page after the tab's counter; for example, the latest tab with a
        // counter of 3 asks for serverUrl + "/topic/list?json=1&p=4". The url stays null, and
        // nothing is requested, if currentForumTab matches none of the four tabs.
        String url = null;
        String serverUrl = BibleConfig.getServerUrl(this.mActivity);
        if (this.currentForumTab == ForumActivity.TAB_LATEST) {
            url = serverUrl + "/topic/list?json=1&p=" + (this.currentLatestPage + 1);
        }

        if (this.currentForumTab == ForumActivity.TAB_THIS_APP) {
            url = serverUrl + "/topic/list?json=1&app=" + mActivity.getPackageName() + "&p=" + (this.currentThisAppPage + 1);
        }

        if (this.currentForumTab == ForumActivity.TAB_FOLLOW) {
            url = serverUrl + "/topic/list?json=1&follow=1&p=" + (this.currentFollowPage + 1);
        }

        if (this.currentForumTab == ForumActivity.TAB_MY_POST) {
            url = serverUrl + "/topic/list?json=1&uid=" + ForumActivity.getLoginUserId(this.mActivity)
                    + "&p=" + (this.currentMyPostPage + 1);
        }

        if (url != null) {
            // Adds one to the counter of the current tab only; each return stops the checks once
            // that tab has matched.
            Consumer<Object> callback = o -> {
                if (this.currentForumTab == ForumActivity.TAB_LATEST) {
                    this.currentLatestPage++;
                    return;
                }

                if (this.currentForumTab == ForumActivity.TAB_THIS_APP) {
                    this.currentThisAppPage++;
                    return;
                }

                if (this.currentForumTab == ForumActivity.TAB_FOLLOW) {
                    this.currentFollowPage++;
                    return;
                }

                if (this.currentForumTab == ForumActivity.TAB_MY_POST) {
                    this.currentMyPostPage++;
                }
            };
            this.requestUrl(url, callback);
        }
    }

    // 显示刷新状态并重新加载列表
    public void refresh() {
        // Shows the spinner itself, because requestRemote does not; the first onResume uses this
        // method, and callers outside the class can use it to reload the list.
        mRefreshLayout.setRefreshing(true);
        requestRemote();
    }

    // 清空当前列表，从服务器重新请求笔记
    private void requestRemote() {
        // The list is emptied at once, before any reply arrives, so rows from the earlier load are
        // gone even if this request fails.
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof ForumAdapter) {
            ((ForumAdapter) adapter).clearAll();
        }

        String url = null;
        String serverUrl = BibleConfig.getServerUrl(this.mActivity);
        if (this.currentForumTab == ForumActivity.TAB_LATEST) {
            // The page number is left open and completed when the request is made, giving for
            // example serverUrl + "/topic/list?json=1&uid=&p=0".
            url = serverUrl + "/topic/list?json=1&uid=&p=";
        }

        if (this.currentForumTab == ForumActivity.TAB_THIS_APP) {
            url = serverUrl + "/topic/list?json=1&app=" + mActivity.getPackageName() + "&uid=&p=";
        }

        if (this.currentForumTab == ForumActivity.TAB_FOLLOW) {
            long userId = ForumActivity.getLoginUserId(this.mActivity);
            // A user id of 0 means not logged in. No request is made, the page counter is left
            // unchanged and the spinner is stopped.
            if (userId == 0) {
                // 未登录时不允许查看我的关注
                mRefreshLayout.setRefreshing(false);
                return;
            }

            url = serverUrl + "/topic/list?json=1&uid=&follow=1&p=";
        }

        if (this.currentForumTab == ForumActivity.TAB_MY_POST) {
            // Only a logged-in user can see their posts; a user id such as 42 gives
            // "...&uid=42&p=0".
            long userId = ForumActivity.getLoginUserId(this.mActivity);
            if (userId == 0) {
                // 未登录时不允许查看我的帖子
                mRefreshLayout.setRefreshing(false);
                return;
            }

            url = serverUrl + "/topic/list?json=1&uid=" + userId + "&p=";
        }

        if (url != null) {
            // Sets the current tab's counter to 1 once page 0 arrives with topics, so that
            // loadMore goes on from there; an empty first page leaves the counter unchanged.
            Consumer<Object> callback = o -> {
                if (this.currentForumTab == ForumActivity.TAB_LATEST) {
                    this.currentLatestPage = 1;
                    return;
                }

                if (this.currentForumTab == ForumActivity.TAB_THIS_APP) {
                    this.currentThisAppPage = 1;
                    return;
                }

                if (this.currentForumTab == ForumActivity.TAB_FOLLOW) {
                    this.currentFollowPage = 1;
                    return;
                }

                if (this.currentForumTab == ForumActivity.TAB_MY_POST) {
                    this.currentMyPostPage = 1;
                }
            };
            // Every refresh asks for page 0.
            this.requestUrl(url + "0", callback);
        }
    }

    /********************************************/
    /** 处理音频播放相关 **/
    /********************************************/
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered in onResume and unregistered in onPause, so rows are updated only while the
     * fragment is resumed; the list is found through mRefreshLayout each time.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        // Only the "com.jalbeza.audio" action with a non-null status is handled, and only while the
        // fragment has an activity. Unknown statuses are ignored, and missing int extras default
        // to 0.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            FragmentActivity activity = getActivity();

            if (!"com.jalbeza.audio".equalsIgnoreCase(action)) {
                return;
            }

            if (activity == null) {
                return;
            }

            doAudioStatus(activity, mRefreshLayout.findViewById(R.id.recyclerView), intent);
        }
    };

    /**
     * Static so any list of AudioView rows can follow the player: routes a "com.jalbeza.audio"
     * status to the doAudio... handler below that updates the list's rows.
     */
    public static void doAudioStatus(Activity activity, RecyclerView recyclerView, Intent intent) {
        // An intent without a status is ignored, and statuses not listed in the switch do nothing.
        String status = intent.getStringExtra("status");
        if (status == null) {
            return;
        }

        switch (status) {
            case "onAudioProgress":
                int progress = intent.getIntExtra("percent", 0);
                String duration_string = intent.getStringExtra("duration_string");
                doAudioProgress(activity, recyclerView, progress, duration_string);
                break;

            case "onAudioStart":
                doAudioStart(activity, recyclerView);
                break;

            case "onAudioStartPlay":
                int duration = intent.getIntExtra("duration", 0);
                doAudioStartPlay(activity, recyclerView, duration);
                break;

            case "onAudioCompletion":
                doAudioCompletion(activity, recyclerView);
                break;

            case "onAudioStop":
                doAudioStop(activity, recyclerView);
                break;

            case "onAudioPause":
                doAudioPause(activity, recyclerView);
                break;

            case "onAudioError":
                String error = intent.getStringExtra("error");
                doAudioError(activity, recyclerView, error);
                break;

            case "onBufferProgress":
                int percent = intent.getIntExtra("percent", 0);
                doAudioBufferProgress(activity, recyclerView, percent);
                break;

            case "onDownloadStatus":
                int downloadAction = intent.getIntExtra("download_action", 0);
                // param is the service's {action, percent, file name or error}: its second item as text
                Object[] args = (Object[]) intent.getSerializableExtra("param");
                // When param is missing or has fewer than two items, null is passed, which
                // doDownloadStatus treats as having no progress value.
                String param = args != null && args.length > 1 ? String.valueOf(args[1]) : null;
                doDownloadStatus(activity, recyclerView, downloadAction, param);
                break;
        }
    }

    /**
     * Like the other row walkers, this one does nothing unless the list has a LinearLayoutManager
     * and a non-empty adapter. When no row is visible both positions are RecyclerView.NO_POSITION
     * (-1) and findViewByPosition returns null. Every visible row with a downloadUrl goes back to
     * the play icon, whichever track finished.
     */
    public static void doAudioCompletion(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            AudioButton playButton = apv.findViewById(R.id.audioPlay);
            activity.runOnUiThread(playButton::showPlay);
        }
    }

    /**
     * Resets the visible rows to the play icon like doAudioCompletion, then always shows the error
     * in a Snackbar, even when the list is empty.
     */
    public static void doAudioError(Activity activity, RecyclerView recyclerView, String error) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (layoutManager instanceof LinearLayoutManager && adapter != null && adapter.getItemCount() > 0) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

            for (int i = firstPosition; i <= lastPosition; i++) {
                View view = linearLayoutManager.findViewByPosition(i);

                if (view == null) {
                    continue;
                }

                AudioView apv = view.findViewById(R.id.audio_player_view);

                if (apv == null || apv.downloadUrl == null) {
                    continue;
                }

                AudioButton playButton = apv.findViewById(R.id.audioPlay);
                activity.runOnUiThread(playButton::showPlay);
            }
        }

        // 无论列表状态如何都提示错误信息
        Runnable runnable = () -> {
            Snackbar snackbar = Snackbar.make(activity, recyclerView, error, Snackbar.LENGTH_SHORT);
            snackbar.show();
        };
        activity.runOnUiThread(runnable);
    }

    /**
     * Every visible audio row shows the play icon, since a pause leaves no row playing.
     */
    public static void doAudioPause(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            AudioButton playButton = apv.findViewById(R.id.audioPlay);
            activity.runOnUiThread(playButton::showPlay);
        }
    }

    /**
     * Posts the whole row walk to the UI thread at once, whereas the other walkers post one
     * runnable per row.
     */
    public static void doAudioProgress(Activity activity, RecyclerView recyclerView, int progress, String duration_string) {
        // 在主线程(UI线程)中运行
        activity.runOnUiThread(() -> runAudioProgress(activity, recyclerView, progress, duration_string));
    }

    /**
     * A row is the playing one when the last part of its downloadUrl, from the final "/" on,
     * matches the same part of the player's audioUrl, ignoring case; for example
     * ".../a/track1.mp3" and ".../b/TRACK1.mp3" both give "/track1.mp3". That row shows pause, the
     * duration text and the progress, and every other visible row is reset.
     */
    private static void runAudioProgress(Activity activity, RecyclerView recyclerView, int progress, String duration_string) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);
            AudioPlayer audioPlayer = AudioPlayer.getInstance();

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            TextView tvDuration = apv.findViewById(R.id.music_duration);
            SeekBar seekBar = apv.findViewById(R.id.music_progress);
            AudioButton playButton = apv.findViewById(R.id.audioPlay);

            if (apv.downloadUrl.substring(apv.downloadUrl.lastIndexOf("/"))
                    .equalsIgnoreCase(audioPlayer.audioUrl.substring(audioPlayer.audioUrl.lastIndexOf("/")))) {

                playButton.showPause();
                tvDuration.setText(duration_string);

                // The progress is not moved while the user holds the seek bar, and a max of 0
                // leaves the bar alone.
                if (!seekBar.isPressed() && seekBar.getMax() > 0) {
                    seekBar.setProgress(progress);
                }
            } else {
                playButton.showPlay();
                tvDuration.setText("");
                seekBar.setProgress(0);
            }
        }
    }

    /**
     * The playing row, matched by file name as in runAudioProgress, starts the spinner on its
     * button and every other row shows play. The names are compared in the posted runnable, but
     * they are taken from the URLs when the row is visited.
     */
    public static void doAudioStart(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);
            AudioPlayer audioPlayer = AudioPlayer.getInstance();

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            AudioButton playButton = apv.findViewById(R.id.audioPlay);
            String playerFileName = apv.downloadUrl.substring(apv.downloadUrl.lastIndexOf("/"));
            String loadFileName = audioPlayer.audioUrl.substring(audioPlayer.audioUrl.lastIndexOf("/"));

            Runnable runnable = () -> {
                if (playerFileName.equalsIgnoreCase(loadFileName)) {
                    playButton.startSpin();
                } else {
                    playButton.showPlay();
                }
            };
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * duration is in milliseconds and is shown with no padding and no hours: 185000 gives minutes
     * 185000/60000 % 60 = 3 and seconds 185000/1000 % 60 = 5, so "00:00/3:5"; 3700000 gives
     * "00:00/1:40".
     */
    public static void doAudioStartPlay(Activity activity, RecyclerView recyclerView, int duration) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);
            AudioPlayer audioPlayer = AudioPlayer.getInstance();

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            TextView tvDuration = apv.findViewById(R.id.music_duration);
            AudioButton playButton = apv.findViewById(R.id.audioPlay);
            String playerFileName = apv.downloadUrl.substring(apv.downloadUrl.lastIndexOf("/"));
            String loadFileName = audioPlayer.audioUrl.substring(audioPlayer.audioUrl.lastIndexOf("/"));

            Runnable runnable = () -> {
                if (playerFileName.equalsIgnoreCase(loadFileName)) {
                    playButton.stopSpin();
                    playButton.showPause();
                    int minutes = duration / (60 * 1000) % 60;
                    int seconds = duration / 1000 % 60;
                    String textViewDuration = "00:00/" + minutes + ":" + seconds;
                    tvDuration.setText(textViewDuration);
                } else {
                    playButton.showPlay();
                    tvDuration.setText("");
                }
            };
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * A stop sets every visible audio row back to play, as completion and pause do.
     */
    public static void doAudioStop(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            AudioButton playButton = apv.findViewById(R.id.audioPlay);
            activity.runOnUiThread(playButton::showPlay);
        }
    }

    /**
     * Unlike the other handlers, this one compares the full URL, ignoring case, not only the file
     * name. The buffer level goes into the secondary progress and only when the seek bar has a max
     * above 0.
     */
    public static void doAudioBufferProgress(Activity activity, RecyclerView recyclerView, int bufferProgress) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            SeekBar seekBar = apv.findViewById(R.id.music_progress);

            if (!apv.downloadUrl.equalsIgnoreCase(audioPlayer.audioUrl) || seekBar.getMax() <= 0) {
                continue;
            }

            // 只对当前播放的音频进行操作
            Runnable runnable = () -> seekBar.setSecondaryProgress(bufferProgress);
            activity.runOnUiThread(runnable);
        }
    }

    /********************************************/
    /** 处理 AudioView 中使用的接口方法 **/
    /********************************************/
    @Override
    public void onFileDeleted() {
        // Rechecks the visible rows against disk so a deleted file shows the download button
        // again.
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        doFileDeleted(this.mActivity, recyclerView);
    }

    /**
     * The file is filePath joined with fileName from each row's AudioView. It is checked for
     * existence inside the posted runnable, so the result is the disk state when the UI thread
     * runs it, not when the row was visited.
     */
    public static void doFileDeleted(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            TaskRunner taskRunner = TaskRunner.getInstance();
            DownloadButton downloadButton = apv.findViewById(R.id.audioDownload);
            File file = new File(apv.filePath, apv.fileName);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (file.exists()) {
                        // 如果找到了文件，就显示下载完成，否则显示圆形下载按钮
                        downloadButton.setDownloadSuccess();
                    } else {
                        // 如果正在下载当前文件，就不重置下载按钮，保持现状
                        if (apv.downloadUrl.equalsIgnoreCase(taskRunner.downloadUrl) && taskRunner.isDownloading.get()) {
                            return;
                        }

                        downloadButton.reset();
                    }
                }
            };
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Only rows whose downloadUrl equals TaskRunner's current downloadUrl, ignoring case, are
     * updated. A progress action needs a non-empty param; for example "37" sets the button to 37.
     * Start shows the download state with a spinner, finish marks success, and any other action
     * changes nothing.
     */
    public static void doDownloadStatus(Activity activity, RecyclerView recyclerView, int action, String param) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            View view = linearLayoutManager.findViewByPosition(i);

            if (view == null) {
                continue;
            }

            AudioView apv = view.findViewById(R.id.audio_player_view);

            if (apv == null || apv.downloadUrl == null) {
                continue;
            }

            TaskRunner taskRunner = TaskRunner.getInstance();
            DownloadButton downloadButton = apv.findViewById(R.id.audioDownload);

            if (!apv.downloadUrl.equalsIgnoreCase(taskRunner.downloadUrl)) {
                continue;
            }

            if (action == TaskRunner.DOWNLOAD_PROGRESS) {
                if (param != null && !param.isEmpty()) {
                    int downloadProgress = Integer.parseInt(param);
                    activity.runOnUiThread(() -> downloadButton.setDownloadProgress(downloadProgress));
                }
            } else if (action == TaskRunner.DOWNLOAD_FINISH) {
                activity.runOnUiThread(downloadButton::setDownloadSuccess);
            } else if (action == TaskRunner.DOWNLOAD_START) {
                activity.runOnUiThread(() -> {
                    downloadButton.startDownload();
                    downloadButton.startSpin();
                });
            }
        }
    }
}
