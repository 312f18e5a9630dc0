/*
 * Shows a forum topic and its comments in a RecyclerView backed by one flat JSONArray. The topic
 * sits at index 0, followed by comments, their quoted replies and "load more" placeholder rows.
 * setTopicJson fills the list from the first response, and addComments and buildReplyComment
 * splice later pages and new replies into it. getItemViewType picks each row's layout from its
 * position and loadmore flag. Load-more rows pass an entity type and id to the VarConsumer given
 * to the constructor, while the like, more and reply buttons call the server, ForumAdapter or the
 * TopicActivity recorded by setTopicJson.
 */
package com.jalbeza.forum;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.audio.AudioView;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

public class TopicDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_TOPIC = 0;
    public static final int VIEW_TYPE_COMMENT = 1;
    public static final int VIEW_TYPE_LOADMORE = 2;
    /**
     * Row model: index 0 is the topic, then comments, each followed by its replies (tagged with
     * the parent's entity_id), plus items with loadmore=1 that render as load-more buttons.
     * getItemCount and getItemViewType read only this list.
     */
    private final JSONArray commentList = new JSONArray();
    /**
     * Positive user ids from every follow_list received, passed on to ForumAdapter.clickMore;
     * entries are only ever added, and clearAll leaves them in place.
     */
    private final Set<Long> followUserSet = new HashSet<>();
    /**
     * Id of the topic from setTopicJson, used by the topic-level load-more row and by the audio
     * player.
     */
    private int topicId;
    private TopicActivity topicActivity;
    /**
     * Receives (entityType, id) when a load-more button is tapped.
     */
    private VarConsumer loadMoreConsumer;

    public TopicDetailAdapter(VarConsumer loadMoreConsumer) {
        this.loadMoreConsumer = loadMoreConsumer;
    }

    /**
     * A null topicJson still records the activity but adds no rows and sends no notification. The
     * topic is appended rather than set at index 0, so the list is expected to be empty
     * beforehand, as after clearAll.
     */
    public void setTopicJson(TopicActivity topicActivity, JSONObject topicJson) {
        this.topicActivity = topicActivity;
        if (topicJson == null)
            return;

        this.topicId = topicJson.optInt("id");

        // comment_list and quote_map are removed so the topic row keeps only its own fields; a
        // value of another JSON type is treated as absent.
        Object cListObj = topicJson.remove("comment_list");
        JSONArray commentList = (cListObj instanceof JSONArray) ? (JSONArray) cListObj : null;
        Object quoteMapObj = topicJson.remove("quote_map");
        JSONObject quoteMap = (quoteMapObj instanceof JSONObject) ? (JSONObject)quoteMapObj : null;

        // Added before buildElement so the topic counts toward its size check and stays at index
        // 0, the position getItemViewType treats as the topic.
        this.commentList.add(topicJson);
        if (commentList != null && !commentList.isEmpty()) {
            buildElement(commentList, quoteMap);
        }

        // The topic object is already in the list, so removing follow_list here still strips it
        // from the topic row.
        JSONArray followList = (JSONArray)topicJson.remove("follow_list");
        for (int i = 0; followList != null && i < followList.size(); i++) {
            Long followUserId = followList.optLongValue(i);
            if (followUserId == null || followUserId <= 0)
                continue;

            followUserSet.add(followUserId);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds one page of comments, each followed at once by its quoted replies from quoteMap.
     * Example: with only the topic present and a page of 10, a load-more row is added first,
     * giving [topic, LM]. Each comment then goes in at size-1, ending as [topic, c1..c10, LM]. A
     * page of 3 is simply appended, with no load-more row.
     */
    private void buildElement(JSONArray commentList, JSONObject quoteMap) {
        boolean appendBeforeLoadMore = false;
        boolean loadMore = false;
        // For longer lists or a page of 10 or more, keep a trailing "load more" item and insert new
        // entries before it
        if (this.commentList.size() > 10 || commentList.size() >= 10) {
            // A trailing load-more row is reused if present, otherwise one is added; either way
            // later items are inserted before it so it stays last.
            if (!this.commentList.isEmpty()) {
                JSONObject lastItem = this.commentList.optJSONObject(this.commentList.size() - 1);
                if (lastItem == null || lastItem.optInt("loadmore", 0) != 1)
                    loadMore = true;
                else
                    appendBeforeLoadMore = true;
            } else {
                loadMore = true;
            }

            if (loadMore) {
                appendBeforeLoadMore = true;
                JSONObject loadMoreItem = new JSONObject();
                loadMoreItem.put("loadmore", 1);
                this.commentList.add(loadMoreItem);
            }
        }

        // A null page adds nothing, though a load-more row may already have been appended above.
        for (int i = 0; commentList != null && i < commentList.size(); i++) {
            JSONObject comment = (JSONObject) commentList.get(i);
            int id = comment.optInt("id");

            if (appendBeforeLoadMore) {
                // size()-1 is recomputed for each insert, so items keep page order and the
                // load-more row remains at the end.
                this.commentList.add(this.commentList.size() - 1, comment);
            } else {
                this.commentList.add(comment);
            }
            // Quote arrays are keyed by the comment id as a string, so id 42 is looked up as "42".
            JSONArray quoteArray = (quoteMap == null) ? null : (JSONArray) quoteMap.get("" + id);
            if (quoteArray != null) {
                for (int j = 0; j < quoteArray.size(); j++) {
                    JSONObject item = (JSONObject) quoteArray.get(j);
                    // entity_id links each reply to its parent comment; onBindViewHolder uses it
                    // as the reply target.
                    item.put("entity_id", id);
                    if (appendBeforeLoadMore) {
                        this.commentList.add(this.commentList.size() - 1, item);
                    } else {
                        this.commentList.add(item);
                    }
                }

                // A batch of 10 or more replies gets a per-comment load-more row carrying the
                // parent id; addComments later inserts the next replies just before it.
                if (quoteArray.size() >= 10) {
                    JSONObject loadMoreItem = new JSONObject();
                    loadMoreItem.put("loadmore", 1);
                    loadMoreItem.put("entity_id", id);
                    if (appendBeforeLoadMore) {
                        this.commentList.add(this.commentList.size() - 1, loadMoreItem);
                    } else {
                        this.commentList.add(loadMoreItem);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        // Load-more rows get their own layout; every other type uses the topic header layout with
        // an audio player built once here.
        if (viewType == VIEW_TYPE_LOADMORE) {
            itemView = inflater.inflate(R.layout.item_load_more, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.topic_header_layout, parent, false);
            ((AudioView) itemView.findViewById(R.id.audio_player_view)).buildView(BibleConfig.AUDIO_TYPE_AUDIO);
        }
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; views are
        // looked up again on each bind.
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    /**
     * Merges one loaded page. For "comment", the new replies go just before the load-more row
     * whose entity_id equals entityId, so that row stays below them for the next page; with no
     * such row nothing is inserted. Any other entityType is a page of top-level comments passed to
     * buildElement. Unlike setTopicJson, follow_list is read without being removed.
     */
    public void addComments(String entityType, int entityId, JSONObject json) {
        JSONArray followList = (JSONArray)json.get("follow_list");
        for (int i = 0; followList != null && i < followList.size(); i++) {
            Long followUserId = followList.optLongValue(i);
            if (followUserId == null || followUserId <= 0)
                continue;

            followUserSet.add(followUserId);
        }

        JSONArray commentList = (JSONArray)json.get("comment_list");
        if ("comment".equalsIgnoreCase(entityType)) {
            for (int i = 0; i < this.commentList.size(); i++) {
                JSONObject comment = (JSONObject)this.commentList.get(i);
                int loadMore = comment.optInt("loadmore");
                int realEntityId = comment.optInt("entity_id");
                if (loadMore == 1 && realEntityId == entityId) {
                    // addAll at i pushes the load-more row down past the inserted replies.
                    this.commentList.addAll(i, commentList);
                    break;
                }
            }
        } else {
            JSONObject quoteMap = (JSONObject) json.get("quote_map");
            buildElement(commentList, quoteMap);
        }

        // Insert positions vary by case, so the whole list is rebound.
        notifyDataSetChanged();
    }

    /**
     * Places a reply just posted. A reply to a comment goes right after the first row whose id
     * equals entity_id, above that comment's older replies; if none matches, it is not added. Any
     * other reply goes at index 1, directly under the topic.
     */
    public void buildReplyComment(JSONObject reply) {
        String entityType = reply.getAsString("entity_type");
        int commentCount = reply.optInt("topic_comment_count");
        // Only a positive topic_comment_count overwrites the topic row's comment_count.
        if (commentCount > 0) {
            try {
                JSONObject topic = (JSONObject) this.commentList.get(0);
                topic.put("comment_count", commentCount);
            } catch (Exception e) {
                // An empty list or a non-object at index 0 is logged rather than allowed to stop
                // the insert below.
                Log.e("librivox", reply.toString(), e);
            }
        }

        if ("comment".equalsIgnoreCase(entityType)) {
            int entityId = reply.optInt("entity_id");
            for (int i = 0; i < this.commentList.size(); i++) {
                JSONObject comment = (JSONObject) this.commentList.get(i);
                if (comment.optInt("id") == entityId) {
                    this.commentList.add(i+1, reply);
                    // Only the new row is announced, so the topic row is not rebound here.
                    notifyItemInserted(i+1);
                    break;
                }
            }
        } else {
            this.commentList.add(1, reply);
            notifyItemInserted(1);
        }
    }

    /**
     * Rows are cleared without notifying the RecyclerView; followUserSet and topicId keep their
     * values until setTopicJson runs again.
     */
    public void clearAll() {
        this.commentList.clear();
    }

    /**
     * Posts a like for the topic or a comment and, on code 200, writes the returned like_count
     * into the row's JSON and TextView. Nothing is sent when getLoginUserId returns 0. A progress
     * HUD is shown before the request and dismissed in both callbacks.
     */
    private void clickLike(int entityId, JSONObject commentJson, TextView likeCountTv, int viewType) {
        long userId = ForumActivity.getLoginUserId(topicActivity);
        if (userId == 0)
            return;

        // viewType here comes from getItemViewType, so VIEW_TYPE_TOPIC marks the topic and every
        // other type is sent as a comment.
        String entityType = (viewType == VIEW_TYPE_TOPIC) ? "topic" : "comment";
        FormBody postBody = new FormBody.Builder()
                .add("EntityType", entityType)
                .add("EntityId", "" + entityId)
                .build();
        String url = BibleConfig.getServerUrl(topicActivity) + "/topic/like";
        // The callbacks hold the activity only weakly, so a pending request does not keep it
        // alive, and do nothing more once it is gone. They switch to the UI thread before touching
        // views.
        WeakReference<TopicActivity> weakActivity = new WeakReference<>(topicActivity);

        Consumer<byte[]> consumer = (body) -> {
            TopicActivity activity = weakActivity.get();
            KProgressHUD.dismissStatic(activity);
            JSONObject json = JSONValue.optParseJSONObject(body);
            // Stops after dismissing the HUD when the body is not a JSON object or the activity
            // has gone.
            if (json == null || activity == null) {
                return;
            }

            if (json.optInt("code") == 200) {
                int likeCount = json.optInt("like_count");
                activity.runOnUiThread(() -> {
                    // Storing the count in the row JSON keeps it when the view is recycled and
                    // bound again.
                    commentJson.put("like_count", likeCount);
                    likeCountTv.setText(String.format(Locale.US, "%d", likeCount));
                });
            } else {
                // Any other code shows the localized error text followed by the server's msg.
                String errorMsg = activity.getResources().getString(R.string.error) + ":" + json.getAsString("msg");
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show());
            }
        };

        Consumer<String> failureConsumer = (errorMsg) -> {
            TopicActivity activity = weakActivity.get();
            KProgressHUD.dismissStatic(activity);
            if (activity != null) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show());
            }
        };

        KProgressHUD.showOnUniThread(topicActivity);
        HttpUtil.requestAsync(topicActivity, url, postBody, consumer, failureConsumer);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_LOADMORE) {
            JSONObject item= (JSONObject)commentList.get(position);
            int entityId = item.optInt("entity_id");
            final String entityType;
            // entity_id 0 marks the topic-level load-more item, which loads with topicId and has no
            // padding. Any other value is a per-comment item, indented 40dp to line up with the
            // replies, with 10dp below it.
            if (entityId == 0) {
                entityType = "topic";
                entityId = topicId;
                itemView.setPadding(0, itemView.getPaddingTop(), itemView.getPaddingRight(), 0);
            } else {
                entityType = "comment";
                itemView.setPadding(Util.dip2px(topicActivity, 40), itemView.getPaddingTop(), itemView.getPaddingRight(), Util.dip2px(topicActivity, 10));
            }

            // The reassigned entityId is copied to an effectively final local so the click lambda
            // can capture it.
            final int loadEntityId = entityId;
            Button btnLoadMore = itemView.findViewById(R.id.btn_load_more);
            btnLoadMore.setOnClickListener((View v) -> {
                loadMoreConsumer.accept(entityType, loadEntityId);
            });
            return;
        }

        TextView tvTitle = itemView.findViewById(R.id.tv_topic_title);
        TextView tvContent = itemView.findViewById(R.id.tv_topic_content);
        ImageView ivAvatar = itemView.findViewById(R.id.iv_topic_avatar);
        TextView tvNickname = itemView.findViewById(R.id.tv_nickname);
        TextView tvLikeCount = itemView.findViewById(R.id.tv_topic_like);
        TextView tvCommentCount = itemView.findViewById(R.id.tv_topic_comment);
        TextView tvQuoteContent = itemView.findViewById(R.id.tv_quote_content);
        ImageButton btnLike = itemView.findViewById(R.id.ib_like);
        ImageButton btnComment = itemView.findViewById(R.id.ib_comment);
        TextView tvCreateTime = itemView.findViewById(R.id.tv_post_time);
        ImageButton btnMore = itemView.findViewById(R.id.comment_item_more);

        // Rows are recycled, so each optional part (quote, title, padding, comment count, audio)
        // is set or reset on every bind.
        tvQuoteContent.setVisibility(View.GONE);
        JSONObject commentJson = (JSONObject)this.commentList.get(position);
        final long commentUserId = commentJson.optLong("user_id");
        final AudioView audioPlayer = itemView.findViewById(R.id.audio_player_view);

        String title = commentJson.getAsString("title");
        // Only the row at index 0 shows a title, and only when it is non-empty.
        if (position == 0 && title != null && !title.isEmpty()) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        String entityType = commentJson.getAsString("entity_type");
        final int commentId = commentJson.optInt("id");
        // 0 is the topic, 2 a reply to a comment, 1 a top-level comment; clickMore and clickReply
        // both receive this value.
        final int type;
        if (position == 0)
            type = 0;
        else if ("comment".equalsIgnoreCase(entityType))
            type = 2;
        else
            type = 1;

        // A reply's reply target is its parent comment (entity_id), not the reply itself; the
        // topic and top-level comments use their own id.
        final int replyId;
        if (position > 0 && entityType.equalsIgnoreCase("comment")) {
            itemView.setPadding(Util.dip2px(topicActivity, 40), itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
            replyId = commentJson.optInt("entity_id");
            String quoteContent = commentJson.getAsString("quote_content");
            if (quoteContent != null && !quoteContent.isEmpty()) {
                tvQuoteContent.setVisibility(View.VISIBLE);
                // Text with HTML tags is rendered through Html.fromHtml; plain text is shown as
                // is.
                if (Util.containsHtmlTag(quoteContent)) {
                    tvQuoteContent.setText(Html.fromHtml(quoteContent));
                } else {
                    tvQuoteContent.setText(quoteContent);
                }
            }
        } else {
            replyId = commentJson.optInt("id");
            itemView.setPadding(0, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
        }

        String content = commentJson.getAsString("content");
        if (Util.containsHtmlTag(content)) {
            tvContent.setText(Html.fromHtml(content));
        } else {
            tvContent.setText(content);
        }
        tvCreateTime.setText(commentJson.getAsString("create_time"));
        tvNickname.setText(commentJson.getAsString("nickname"));

        String avatar = commentJson.getAsString("avatar");
        // The avatar field is a file name under the server's /static/avatar/ path.
        String avatarUrl = BibleConfig.getServerUrl(topicActivity) + "/static/avatar/" + avatar;
        HttpUtil.loadImage(topicActivity, ivAvatar, avatarUrl, avatar);

        tvLikeCount.setText(String.format(Locale.getDefault(), "%d", commentJson.optInt("like_count")));
        // Replies hide the comment count; the topic and top-level comments show it.
        if (type == 2) {
            tvCommentCount.setVisibility(View.GONE);
        } else {
            tvCommentCount.setVisibility(View.VISIBLE);
            tvCommentCount.setText(String.format(Locale.getDefault(), "%d", commentJson.optInt("comment_count")));
        }

        String media = commentJson.getAsString("media");
        if (media == null || media.isEmpty()) {
            audioPlayer.setVisibility(View.GONE);
        } else {
            audioPlayer.setVisibility(View.VISIBLE);
            File cacheDir = Util.getForumCacheFilePath(topicActivity);
            // Without a forum cache directory the player's filePath is left as it was.
            if (cacheDir != null)
                audioPlayer.filePath = cacheDir.getAbsolutePath();
            audioPlayer.fileName = media;
            audioPlayer.setTopicId(topicId);
            audioPlayer.setCommentId(0);
            // A media value starting with "http" is used as the download URL directly; anything
            // else is a file name under /static/audio/.
            if (media.startsWith("http")) {
                audioPlayer.downloadUrl = media;
            } else {
                audioPlayer.downloadUrl = BibleConfig.getServerUrl(topicActivity) + "/static/audio/" + media;
            }
            audioPlayer.updateUI();
            audioPlayer.setFileDeleteListener(topicActivity);
        }

        // viewType is captured so clickLike sends "topic" for row 0 and "comment" otherwise.
        btnLike.setOnClickListener((View view) -> clickLike(commentId, commentJson, tvLikeCount, viewType));
        btnMore.setOnClickListener((View view) -> ForumAdapter.clickMore(topicActivity, view, topicId, type, commentUserId, commentList, commentJson, followUserSet, this));
        btnComment.setOnClickListener((View view) -> {
            String replyContent;
            // Only replies pass their own content to clickReply; the topic and top-level comments
            // pass null.
            if (type == 2) {
                replyContent = commentJson.getAsString("content");
            } else {
                replyContent = null;
            }
            topicActivity.clickReply(tvCommentCount, type, replyId, replyContent);
        });

   }

    @Override
    public int getItemCount() {
        return this.commentList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is always the topic, even if it carries a loadmore flag; other rows are typed by
        // loadmore alone.
        if (position == 0) {
            return VIEW_TYPE_TOPIC;
        } else {
            JSONObject comment = (JSONObject)this.commentList.get(position);
            if (comment.optInt("loadmore") == 1) {
                return VIEW_TYPE_LOADMORE;
            } else {
                return VIEW_TYPE_COMMENT;
            }
        }
    }
}
