/*
 * Shows one forum topic and lets the reader page through its comments and replies, edit them and
 * post new replies. onCreate fetches page 1 of the topic detail into the adapter. The adapter's
 * load-more callback calls loadMore, which asks for the next page and advances commentPage or
 * replyPages only when that page comes back non-empty. Every server call, including updateComment
 * and clickReply, goes through request, which shows the progress HUD and delivers an answer with
 * code 200 on the UI thread. While the activity is resumed, audioReceiver passes player broadcasts
 * to the same row handling the forum list uses.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.FileDeleteListener;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * One topic ("topic_id" extra) with its comments and their replies, in a TopicDetailAdapter.
 */
public class TopicActivity extends BaseActivity implements FileDeleteListener {
    /**
     * Taken from the extra, or 0 when it is absent; it is used only in the URL of the first detail
     * request.
     */
    private int topicId;
    /** The last page shown of the topic's comments, and of each comment's replies (page 1 came with it). */
    private int commentPage = 1;
    /**
     * Keyed by comment id; a comment with no entry has only its first page of replies shown.
     */
    private final Map<Integer, Integer> replyPages = new HashMap<>();
    private RecyclerView recyclerView;
    /**
     * The adapter is created when the field is initialised, before onCreate. Its callback must
     * pass the entity type string as args[0] and the entity id as args[1], or the casts throw
     * ClassCastException.
     */
    private final TopicDetailAdapter adapter = new TopicDetailAdapter(args -> loadMore((String) args[0], (Integer) args[1]));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        setSupportActionBar(findViewById(R.id.toolBar));
        setTitle(getIntent().getStringExtra("topic_title"));
        topicId = getIntent().getIntExtra("topic_id", 0);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The request asks for p=1, which matches the starting value of commentPage, so the first
        // loadMore asks for page 2.
        request(this, BibleConfig.getServerUrl(this) + "/topic/detail?json=1&p=1&id=" + topicId, null,
                json -> adapter.setTopicJson(this, json));
    }

    /**
     * Sends the request with the progress HUD; an answer with code 200 goes to onSuccess on the UI
     * thread, any other answer or a failure is shown.
     */
    private static void request(Activity activity, String url, RequestBody body, Consumer<JSONObject> onSuccess) {
        // The weak reference means a pending request does not keep the activity alive. When the
        // activity is gone, the answer is neither delivered nor shown.
        WeakReference<Activity> wrActivity = new WeakReference<>(activity);
        KProgressHUD.showOnUniThread(activity);
        HttpUtil.requestAsync(activity, url, body, bytes -> {
            Activity a = wrActivity.get();
            KProgressHUD.dismissStatic(a);
            JSONObject json = JSONValue.optParseJSONObject(bytes);
            // Only a parsed answer with code 200 reaches onSuccess. Any other code shows the
            // server's msg, and an answer that cannot be parsed shows the generic server error.
            if (a != null && json != null && json.optInt("code") == 200) {
                a.runOnUiThread(() -> onSuccess.accept(json));
            } else if (a != null) {
                Util.snackOnUiThread(a, null, json == null ? a.getString(R.string.server_error) : json.getAsString("msg"), true, Snackbar.LENGTH_SHORT);
            }
        }, message -> {
            KProgressHUD.dismissStatic(wrActivity.get());
            Util.snackOnUiThread(wrActivity.get(), null, message, true, Snackbar.LENGTH_SHORT);
        });
    }

    /**
     * The next page of the topic's comments (entityType "topic") or of one comment's replies.
     */
    private void loadMore(String entityType, int entityId) {
        boolean topic = "topic".equals(entityType);
        // With commentPage at 1, the topic asks for page 2. A comment with id 7 and no entry in
        // replyPages counts as page 1, so its replies also start at page 2.
        int page = (topic ? commentPage : replyPages.getOrDefault(entityId, 1)) + 1;
        String url = BibleConfig.getServerUrl(this) + "/topic/comment_list?EntityType=" + entityType
                + "&EntityId=" + entityId + "&p=" + page;
        request(this, url, null, json -> {
            JSONArray list = json.optJSONArray("comment_list");
            // An empty page leaves the counters unchanged, so the next tap asks for the same page
            // again.
            if (list == null || list.isEmpty()) {
                Toast.makeText(this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                return;
            }
            if (topic) {
                // The counters advance only here, after a non-empty answer, so a failed request is
                // retried at the same page.
                commentPage = page;
            } else {
                replyPages.put(entityId, page);
            }
            adapter.addComments(entityType, entityId, json);
        });
    }

    /**
     * Saves a new text for the topic (replyTo 0) or a comment, then shows it in the list.
     */
    public static void updateComment(Activity activity, String content, int replyTo, int commentId,
                                     RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int isPublic,
                                     JSONArray commentJsonArray, JSONObject commentJson) {
        FormBody.Builder body = new FormBody.Builder()
                .add("EntityType", replyTo == 0 ? "topic" : "comment")
                .add("EntityId", String.valueOf(commentId))
                .add("Content", content);
        if (replyTo == 0) {
            // IsPublic is sent only when editing the topic; comments have no public flag.
            body.add("IsPublic", String.valueOf(isPublic));
        }
        request(activity, BibleConfig.getServerUrl(activity) + "/topic/update", body.build(), json -> {
            // The local JSON changes only after the server has accepted the edit.
            // notifyDataSetChanged then redraws every row, because the edited row's position is
            // not known here.
            commentJson.put("content", content);
            if (replyTo == 0) {
                commentJson.put("is_public", isPublic);
            }
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Reply to the topic (type 0), to a comment (1) or to a reply (2, quoting replyContent); replyId
     * is the topic or the comment the reply goes under.
     */
    public void clickReply(TextView tvCommentCount, int type, int replyId, String replyContent) {
        // When getLoginUserId returns 0, the method returns without showing a dialog.
        if (ForumActivity.getLoginUserId(this) == 0) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.write_comment_layout, null);
        // The title field and the public checkbox are hidden because a reply has neither.
        dialogView.findViewById(R.id.topic_title_layout).setVisibility(View.GONE);
        dialogView.findViewById(R.id.cb_public).setVisibility(View.GONE);
        EditText editText = dialogView.findViewById(R.id.note_content);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dialogView).create();
        dialogView.findViewById(R.id.note_cancel).setOnClickListener(v -> alertDialog.dismiss());
        dialogView.findViewById(R.id.note_save).setOnClickListener(v -> {
            String content = editText.getText().toString().trim();
            // Content that is empty after trimming keeps the dialog open and shows a snackbar.
            if (content.isEmpty()) {
                Util.snackOnUiThread(this, null, getString(R.string.data_empty), true, Snackbar.LENGTH_SHORT);
                return;
            }
            FormBody.Builder body = new FormBody.Builder()
                    .add("EntityType", type == 0 ? "topic" : "comment")
                    .add("EntityId", String.valueOf(replyId))
                    .add("Content", content);
            // QuoteContent is added only when replyContent is given, which is the reply-to-a-reply
            // case.
            if (replyContent != null) {
                body.add("QuoteContent", replyContent);
            }
            // The dialog closes before the request is sent, so any error appears as a snackbar on
            // the activity.
            alertDialog.dismiss();
            request(this, BibleConfig.getServerUrl(this) + "/topic/comment", body.build(), json -> {
                adapter.buildReplyComment(json);
                // The count is the server's entity_comment_count, formatted with the default
                // locale; it shows 0 when the field is missing.
                tvCommentCount.setText(String.format(Locale.getDefault(), "%d", json.optInt("entity_comment_count")));
            });
        });
        alertDialog.show();
    }

    /** The audio rows follow the player as the forum list's rows do. */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ForumFragment.doAudioStatus(TopicActivity.this, recyclerView, intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is resumed, paired with the
        // unregister in onPause, so broadcasts sent while it is paused are not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, new IntentFilter("com.jalbeza.audio"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
    }

    @Override
    public void onFileDeleted() {
        // Called through FileDeleteListener; the row update is done by ForumFragment, as in the
        // forum list.
        ForumFragment.doFileDeleted(this, recyclerView);
    }
}
