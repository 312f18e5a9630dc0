/*
 * Shows forum topics in a RecyclerView, backed by a JSONArray of topic objects. When a page has
 * more than 10 topics, a trailing marker object {"loadmore":1} is appended, and getItemViewType
 * maps it to a load-more row. The constructor and addTopicList fill that array, and a set of
 * followed user ids, from the "topic_list" and "follow_list" fields of a server response. Each
 * bound row wires its buttons to the like, open-topic and "more" actions. The static clickMore,
 * follow, block, edit and delete methods take an array and adapter as arguments, so other comment
 * lists can reuse them. Each request shows a progress HUD, runs asynchronously, dismisses the HUD
 * in its callback and applies the result on the UI thread through weak references.
 */
package com.jalbeza.forum;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.FileDeleteListener;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.AndroidUtils;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class ForumAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type for an ordinary topic row; any entry without the load-more marker gets this type.
     */
    public static final int VIEW_TYPE_TOPIC = 0;
    /**
     * View type for the single marker row that carries a load-more button.
     */
    public static final int VIEW_TYPE_LOADMORE = 1;

    /**
     * Activity used for preferences, starting activities, building server URLs and showing the
     * progress HUD.
     */
    private final Activity mContext;
    /**
     * Rows in adapter order, so an index here is an adapter position. When the marker object is
     * present it is kept as the last element.
     */
    private final JSONArray topicJsonArray = new JSONArray();
    /**
     * Ids of users the logged-in user follows. clickMore reads it to choose a Follow or Unfollow
     * title, and clickFollow's success callback adds or removes ids.
     */
    private final Set<Long> followUserSet = new HashSet<>();
    /**
     * The like callbacks dismiss the HUD and post to the UI thread through this reference. get()
     * returns null once the activity has been collected.
     */
    private final WeakReference<Activity> wrForumActivity;
    /**
     * Receives the marker object when the load-more button is tapped. It may be null, in which
     * case the tap does nothing.
     */
    private final Consumer<Object> loadMoreConsumer;

    /**
     * A null response leaves the adapter empty, with no rows and no followed users.
     */
    public ForumAdapter(Activity activity,
                        JSONObject responseJson,
                        Consumer<Object> consumer) {
        mContext = activity;
        loadMoreConsumer = consumer;
        wrForumActivity = new WeakReference<>(activity);

        if (responseJson != null) {
            JSONArray topicList = responseJson.optJSONArray("topic_list");
            if (topicList != null) {
                topicJsonArray.addAll(topicList);
            }
            // The marker is added only when more than 10 topics arrived. For example, 11 topics
            // give 12 rows, the last being the button; exactly 10 topics give 10 rows and no
            // button.
            if (topicJsonArray.size() > 10) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("loadmore", 1);
                topicJsonArray.add(jsonObject);
            }
            JSONArray ja = responseJson.optJSONArray("follow_list");
            for (int i = 0; ja != null && i < ja.size(); i++) {
                // Entries that are not numbers (null) or are zero or negative are skipped; the set
                // ignores duplicate ids.
                Long uId = ja.optLongValue(i);
                if (uId != null && uId > 0) {
                    followUserSet.add(uId);
                }
            }
        }
    }
    /**
     * Empties rows and followed ids without notifying the RecyclerView, so the caller must refresh
     * it.
     */
    public void clearAll() {
        topicJsonArray.clear();
        followUserSet.clear();
    }

    @Override
    public int getItemCount() {
        // The count includes the marker row when present.
        return topicJsonArray.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A non-object entry, or an object without "loadmore" equal to 1, is treated as a topic.
        JSONObject object = topicJsonArray.optJSONObject(position);
        if (object!=null) {
            if (object.optInt("loadmore", 0) == 1) {
                return VIEW_TYPE_LOADMORE;
            }
        }
        return VIEW_TYPE_TOPIC;
    }
    /**
     * Inserts at index 0 without notifying. A marker at the end stays last.
     */
    public void addOneTopicToTop(JSONObject jo) {
        topicJsonArray.add(0,jo);
    }

    /**
     * Merges a further page of topics, keeping the marker as the last element. The response must
     * not be null, because it is dereferenced directly.
     */
    public void addTopicList(JSONObject responseJson) {
        JSONArray ja = responseJson.optJSONArray("topic_list");
        if (ja != null) {
            // First page after clearAll or an empty start: same rule as the constructor, with the
            // marker added only above 10 rows.
            if (topicJsonArray.isEmpty()) {
                topicJsonArray.addAll(ja);
                if (topicJsonArray.size() > 10) {
                    JSONObject jsonObject = new JSONObject().optPut("loadmore", 1);
                    topicJsonArray.add(jsonObject);
                }
            } else {
                // Checks whether the last row is already the marker.
                JSONObject oldLodMoreJson = topicJsonArray.optJSONObject(topicJsonArray.size() - 1);
                if (oldLodMoreJson != null && oldLodMoreJson.optInt("loadmore", 0) == 1) {
                    // New topics go just before the marker. For example, with 11 topics plus the
                    // marker (12 rows), a page of 5 is inserted at index 11 and the marker moves
                    // to index 16. The marker is not removed here even when the page is short.
                    topicJsonArray.addAll(topicJsonArray.size() - 1, ja);
                } else {
                    // No marker yet: append, then add one if the total now exceeds 10. For
                    // example, 8 existing plus 5 new gives 13, so a marker becomes row 13.
                    topicJsonArray.addAll(ja);
                    if (topicJsonArray.size() > 10) {
                        JSONObject newJson = new JSONObject().optPut("loadmore", 1);
                        topicJsonArray.add(newJson);
                    }
                }
            }
        }
        // Followed ids are merged even when "topic_list" is missing.
        JSONArray followJa = responseJson.optJSONArray("follow_list");
        for (int i = 0; followJa != null && i < followJa.size(); i++) {
            Long uId = followJa.optLongValue(i);
            if (uId != null && uId > 0) {
                followUserSet.add(uId);
            }
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types get a TopicViewHolder. For the load-more row, onBindViewHolder touches
        // only itemView and never the holder's fields.
        View rootView = null;
        if (viewType == VIEW_TYPE_LOADMORE) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);
        }else {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic_recy, parent, false);
            ((AudioView) rootView.findViewById(R.id.audio_player_view)).buildView(BibleConfig.AUDIO_TYPE_AUDIO);
        }
        // Rows are recycled, so onBindViewHolder resets visibility and listeners on every bind.
        return new TopicViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The type is computed from the data again rather than from the holder, so the marker and
        // topic branches follow the current array.
        View rootView = holder.itemView;
        int type = getItemViewType(position);
        if (type == VIEW_TYPE_LOADMORE) {
            Button btn = rootView.findViewById(R.id.btn_load_more);
            // The listener passes the marker object found at the bound position to the load-more
            // consumer.
            btn.setOnClickListener(v -> {
                JSONObject myJson = topicJsonArray.optJSONObject(position);
                if (loadMoreConsumer != null) {
                    loadMoreConsumer.accept(myJson);
                }
            });
            // Marker rows stop here; the topic fields below are not touched.
            return;
        }

        TopicViewHolder topicViewHolder = (TopicViewHolder)holder;

        // Every non-marker row must be a JSONObject, or this cast fails.
        JSONObject topicItem = (JSONObject)topicJsonArray.get(position);
        String avatar = topicItem.getAsString("avatar");
        String nickname = topicItem.getAsString("nickname");
        String time = topicItem.getAsString("create_time");
        String content = topicItem.getAsString("content");
        String title = topicItem.getAsString("title");
        String audioFileName = topicItem.getAsString("media");
        final int topicId = topicItem.optInt("id");

        // Content with HTML tags is rendered as styled text; otherwise it is set as plain text.
        if (Util.containsHtmlTag(content)) {
            Spanned spannedResult = Html.fromHtml(content);
            topicViewHolder.tv_content.setText(spannedResult);
        }
        else {
            topicViewHolder.tv_content.setText(content);
        }
        String likeCount = String.valueOf(topicItem.optInt("like_count"));
        String commentCount = String.valueOf(topicItem.optInt("comment_count"));

        // The image URL is built as server URL + "/static/avatar/" + file name. The file name is
        // also passed to loadImage.
        if (avatar != null && !avatar.isEmpty()) {
            String imageUrl = BibleConfig.getServerUrl(mContext) + "/static/avatar/" + avatar;
            HttpUtil.loadImage(mContext, topicViewHolder.iv_pic, imageUrl, avatar);
        }
        topicViewHolder.tv_name.setText(nickname);
        topicViewHolder.tv_time.setText(time);
        // The title is rendered from HTML and shown only when non-empty; otherwise its view is
        // hidden.
        if (title != null && !title.isEmpty()) {
            topicViewHolder.tv_title.setVisibility(View.VISIBLE);
            Spanned spannedResult = Html.fromHtml(title);
            topicViewHolder.tv_title.setText(spannedResult);
        } else {
            topicViewHolder.tv_title.setVisibility(View.GONE);
        }

        topicViewHolder.tv_thumb_up.setText(likeCount);
        topicViewHolder.tv_comment.setText(commentCount);

        // With a media file, the player gets its download URL, cache directory, file name, topic
        // id and comment id 0. updateUI is called only after all of these are set. Without media,
        // the player is hidden.
        if (audioFileName != null && !audioFileName.isEmpty()) {
            topicViewHolder.audioPlayerView.setVisibility(View.VISIBLE);
            topicViewHolder.audioPlayerView.downloadUrl = BibleConfig.getServerUrl(mContext) + "/static/audio/" + audioFileName;
            File cacheFile = Util.getForumCacheFilePath(mContext);
            if (cacheFile != null) {
                topicViewHolder.audioPlayerView.filePath = cacheFile.getAbsolutePath();
            }
            topicViewHolder.audioPlayerView.fileName = audioFileName;
            topicViewHolder.audioPlayerView.setTopicId(topicId);
            topicViewHolder.audioPlayerView.setCommentId(0);
            topicViewHolder.audioPlayerView.updateUI();
            // The activity receives delete notifications from the player only if it implements
            // FileDeleteListener.
            if (mContext instanceof FileDeleteListener listener) {
                topicViewHolder.audioPlayerView.setFileDeleteListener(listener);
            }
        } else {
            topicViewHolder.audioPlayerView.setVisibility(View.GONE);
        }

        // Liking sends the request described on clickThumbUp and updates this row's count.
        topicViewHolder.thumbUpImageButton.setOnClickListener(v -> clickThumbUp(topicViewHolder.thumbUpLayout, topicItem));

        // The comment button, content, title and whole row all open the topic screen.
        topicViewHolder.commentImageButton.setOnClickListener(v -> clickComments(topicViewHolder.commentsLayout, topicItem));
        topicViewHolder.tv_content.setOnClickListener(v -> clickComments(topicViewHolder.commentsLayout, topicItem));
        topicViewHolder.tv_title.setOnClickListener(v -> clickComments(topicViewHolder.commentsLayout, topicItem));
        topicViewHolder.itemView.setOnClickListener(v -> clickComments(topicViewHolder.commentsLayout, topicItem));


        // The writer id is read at tap time. replyTo 0 marks the entry as a topic rather than a
        // reply, and this adapter's array and follow set are what the menu actions change. A topic
        // without "user_id" makes longValue fail here.
        topicViewHolder.moreImageButton.setOnClickListener(v -> {
            Number userIdNumber = topicItem.getAsNumber("user_id");
            long orignalWriterUserId = userIdNumber.longValue();
            ForumAdapter.clickMore(mContext, v, topicId, 0, orignalWriterUserId, topicJsonArray, topicItem, followUserSet, this );
        });

    }

    /**
     * Builds and shows the "more" popup for one topic or comment. The logged-in id comes from the
     * "user" preferences and is 0 when nobody is signed in; it decides which items are visible.
     */
    public static void clickMore(final Activity mContext,
                                 View v,
                                 final int topicId,
                                 final int replyTo,
                                 long orignalWriterUserId,
                                 final JSONArray jsonArray,
                                 final JSONObject commentJson,
                                 final Set<Long> followUserSet,
                                 final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter
    ) {
        // Id of the entry the menu was opened on; the edit action uses it as the comment to
        // replace.
        final int moreCommentId = commentJson.optInt("id");
        SharedPreferences sharedPref = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        long loginUserId = sharedPref.getLong("user_id", 0);

        PopupMenu popup = new PopupMenu(mContext, v);
        // Each item hands off to the matching action. The listener returns false in every case.
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_follow) {
                clickFollow(mContext, loginUserId, jsonArray, commentJson, followUserSet);
            } else if (id == R.id.menu_block) {
                clickBlock(mContext, loginUserId, jsonArray, commentJson, adapter);
            } else if (id == R.id.menu_edit) {
                editComment(mContext, topicId, replyTo, moreCommentId, jsonArray, commentJson, adapter );
            } else if (id == R.id.menu_delete) {
                // Delete runs only after the user confirms in a yes/no dialog.
                AndroidUtils.showDialogYesNo(
                        mContext,
                        R.string.warning,
                        R.string.delete_record,
                        true, true,
                        (dialog, which) -> requestDelete(mContext, adapter, loginUserId, jsonArray, commentJson)
                );
            } else if (id == R.id.menu_copy) {
                // The title becomes the clip label, and the content is used as both the plain text
                // and the HTML of the clip.
                String noteContent = commentJson.getAsString("content");
                String title = commentJson.getAsString("title");
                ClipboardManager myClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (myClipboard != null) {
                    ClipData myClip = ClipData.newHtmlText(title, noteContent, noteContent);
                    myClipboard.setPrimaryClip(myClip);
                    Toast.makeText(mContext, R.string.copy_to_clipboard_success, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        });
        // The menu is inflated after the listener is set, and item visibility is adjusted before
        // show.
        popup.getMenuInflater().inflate(R.menu.menu_comment_more, popup.getMenu());
        Menu menu = popup.getMenu();

        // Three cases. The writer sees Edit and Delete. Another signed-in user sees Follow and
        // Block. A signed-out user also sees Follow and Block; choosing them leads to the sign-in
        // screen, because both actions check for a missing login.
        if (loginUserId > 0) {
            if (loginUserId == orignalWriterUserId) {
                menu.findItem(R.id.menu_follow).setVisible(false);
                menu.findItem(R.id.menu_block).setVisible(false);
                MenuItem menuEdit = menu.findItem(R.id.menu_edit);
                menuEdit.setVisible(true);
                MenuItem menuDelete =  menu.findItem(R.id.menu_delete);
                menuDelete.setVisible(true);

            } else {
                MenuItem menuFollow = menu.findItem(R.id.menu_follow);
                menuFollow.setVisible(true);
                MenuItem menuBlock = menu.findItem(R.id.menu_block);
                menuBlock.setVisible(true);
                menu.findItem(R.id.menu_edit).setVisible(false);
                menu.findItem(R.id.menu_delete).setVisible(false);
                // For example, if the writer's id 42 is in the set, the item reads Unfollow with
                // the remove icon; otherwise it reads Follow.
                if (followUserSet.contains(orignalWriterUserId)) {
                    menuFollow.setTitle(R.string.unfollow);
                    menuFollow.setIcon(R.drawable.follow_remove_64);
                }else {
                    menuFollow.setTitle(R.string.follow);
                    menuFollow.setIcon(R.drawable.follow_64);
                }
            }
        } else {
            menu.findItem(R.id.menu_follow).setVisible(true);
            menu.findItem(R.id.menu_block).setVisible(true);
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);

        }
        // Icons are inserted after visibility is settled and before the popup is shown.
        AndroidUtils.insertMenuItemIcons(mContext, popup);
        popup.show();
    }

    /**
     * Opens a dialog to edit an entry's content, and for topics its public flag, then passes the
     * result to TopicActivity.updateComment.
     */
    private static void editComment(Activity mContext,
                                    final int topicId,
                                    int replyTo,
                                    final int oldCommentId,
                                    final JSONArray commentJsonArray,
                                    final JSONObject commentJson,
                                    final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        // Nothing happens when getLoginUserId returns 0.
        long loginUserId = ForumActivity.getLoginUserId(mContext);
        if (loginUserId == 0) {
            return;
        }


        // The layout is inflated with no parent and attached later through setView.
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.write_comment_layout, null);
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

        EditText editText = dialogView.findViewById(R.id.note_content);
        String oldContent = commentJson.getAsString("content");

        editText.setText(oldContent);
        // The title section is hidden, so only the content is edited.
        dialogView.findViewById(R.id.topic_title_layout).setVisibility(View.GONE);
        CheckBox cb_is_public = dialogView.findViewById(R.id.cb_public);
        // The public checkbox appears only for topic-level entries (replyTo 0). It is pre-checked
        // when "is_public" equals 1.
        if (replyTo == 0) {
            cb_is_public.setVisibility(View.VISIBLE);
            boolean isPublic = commentJson.optInt("is_public", 0) == 1;
            cb_is_public.setChecked(isPublic);
        } else {
            cb_is_public.setVisibility(View.GONE);
        }

        Button noteCancel = dialogView.findViewById(R.id.note_cancel);
        Button noteSave = dialogView.findViewById(R.id.note_save);

        // Blank or whitespace-only text shows a snackbar and leaves the dialog open. Otherwise the
        // trimmed text, the public flag as 0 or 1, and the array and entry to update are passed
        // on, and the dialog closes.
        noteSave.setOnClickListener(v -> {
            int isPublicInt = 0;
            if (cb_is_public.isChecked()) {
                isPublicInt = 1;
            }
            String newComment = editText.getText().toString().trim();
            if (!newComment.isEmpty()) {
                TopicActivity.updateComment(mContext, newComment, replyTo, oldCommentId, adapter, isPublicInt, commentJsonArray, commentJson);
                alertDialog.dismiss();
            } else {
                Util.snackOnUiThread(mContext, null, mContext.getResources().getString(R.string.data_empty), true, Snackbar.LENGTH_SHORT);
            }

        });

        noteCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Deletes a topic or comment on the server and, on success, drops it from the list or closes
     * the topic screen. Signed-out users are sent to the sign-in screen instead.
     */
    private static void requestDelete(Activity mContext,
                                      RecyclerView.Adapter<RecyclerView.ViewHolder> adapter,
                                      final long loginUserId,
                                      final JSONArray jsonArray,
                                      final JSONObject commentJson
    ) {
        if (loginUserId <= 0) {
            Intent myIntent = new Intent(mContext, SigninActivity.class);
            mContext.startActivity(myIntent);
            return;
        }

        // The index is taken before the request, and the success callback removes by this index.
        final int removeIndex = jsonArray.indexOf( commentJson);
        String servicePath = "/topic/delete";

        String urlString = BibleConfig.getServerUrl(mContext) + servicePath;

        String entityType = "comment";
        // From ForumActivity every entry is a topic. Elsewhere, index 0 is treated as the topic
        // itself, matching the success branch that closes TopicActivity in that case.
        if ((mContext instanceof ForumActivity) || removeIndex == 0 ) {
            entityType = "topic";
        }

        // The server receives the entity type and the entry's "id" as form fields.
        RequestBody formBody = new FormBody.Builder()
                .add("EntityType", entityType)
                .add("EntityId", String.valueOf(commentJson.optInt("id")))
                .build();
        WeakReference<Activity> wrActivity = new WeakReference<Activity>(mContext);
        WeakReference<RecyclerView.Adapter<RecyclerView.ViewHolder>> wrAdapter = new WeakReference<>(adapter);

        // The HUD is dismissed first. An unparsable response shows nothing further. On code 200
        // the row is removed and the list redrawn on the UI thread, except that deleting index 0
        // inside TopicActivity finishes that activity. Other codes show the server's "msg" in a
        // snackbar.
        Consumer<byte[]> successConsumer = (byte[] responseBytes) -> {
            KProgressHUD.dismissStatic(wrActivity.get());
            JSONObject responseJsonObject = JSONValue.optParseJSONObject(responseBytes);
            if (responseJsonObject != null) {
                if (responseJsonObject.optInt("code") == 200) {
                    Runnable runnable = () -> {
                        if (!(wrActivity.get() instanceof TopicActivity) || removeIndex != 0) {
                            jsonArray.remove(removeIndex);
                            wrAdapter.get().notifyDataSetChanged();
                        } else {
                            wrActivity.get().finish();
                        }
                    };
                    wrActivity.get().runOnUiThread(runnable);
                } else {
                    String errorMessage = responseJsonObject.getAsString("msg");
                    Util.snackOnUiThread(wrActivity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
                }
            }
        };

        // A transport failure dismisses the HUD and shows the error text.
        Consumer<String> failConsumer = (String errorMessage) -> {
            KProgressHUD.dismissStatic(wrActivity.get());
            Util.snackOnUiThread(wrActivity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
        };

        // The HUD is shown before the request starts, and each callback dismisses it.
        KProgressHUD.showOnUniThread(mContext);
        HttpUtil.requestAsync(mContext, urlString, formBody, successConsumer, failConsumer);
    }

    /**
     * Toggles following of the entry's writer. The server response decides whether the result is a
     * follow or an unfollow.
     */
    public static void clickFollow(Activity mContext,
                                   final long loginUserId,
                                   final JSONArray commentJsonArray,
                                   final JSONObject commentJson,
                                   final Set<Long> followUserSet) {
        final long follwUserId = commentJson.optLong("user_id");
        if (loginUserId <= 0) {
            Intent myIntent = new Intent(mContext, SigninActivity.class);
            mContext.startActivity(myIntent);
            return;
        }
        // The writer's id travels in the query string, and the request is sent with a null body.
        String servicePath = "/user/follow_user?id=" + follwUserId;

        String urlString = BibleConfig.getServerUrl(mContext) + servicePath;

        WeakReference<Activity> wrActivity = new WeakReference<Activity>(mContext);


        Consumer<byte[]> successConsumer = (byte[] responseBytes) -> {
            KProgressHUD.dismissStatic(wrActivity.get());
            JSONObject responseJsonObject = JSONValue.optParseJSONObject(responseBytes);
            if (responseJsonObject != null) {
                if (responseJsonObject.optInt("code") == 200) {
                    // "follow" equal to 1 adds the id to the set, and any other value removes it.
                    // The message is unfollow_success only for 0. For example, a reply of follow=1
                    // adds the id and shows follow_success; follow=0 removes it and shows
                    // unfollow_success.
                    int isFollow = responseJsonObject.optInt("follow");

                    // The set is changed inside the callback before anything is posted to the UI
                    // thread, so the next popup shows the new Follow or Unfollow title.
                    if (isFollow == 1) {
                        followUserSet.add(follwUserId);
                    } else {
                        followUserSet.remove(follwUserId);
                    }
                    int messageResourceId = R.string.follow_success;
                    if (isFollow == 0) {
                        messageResourceId = R.string.unfollow_success;
                    }
                    String successMessage = wrActivity.get().getResources().getString(messageResourceId);
                    Runnable runnable = () -> {
                        Toast.makeText(wrActivity.get(), successMessage, Toast.LENGTH_SHORT).show();
                    };
                    wrActivity.get().runOnUiThread(runnable);

                } else {
                    // Server-side errors are prefixed with "request error:".
                    String errorMessage = responseJsonObject.getAsString("msg");
                    errorMessage = "request error:" + errorMessage;
                    Util.snackOnUiThread(wrActivity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);

                }
            }
        };

        Consumer<String> failConsumer = (String errorMessage) -> {
            KProgressHUD.dismissStatic(wrActivity.get());
            Util.snackOnUiThread(wrActivity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
        };

        KProgressHUD.showOnUniThread(mContext);
        HttpUtil.requestAsync(mContext, urlString, null, successConsumer, failConsumer);
    }

    /**
     * Asks for confirmation before blockUser runs.
     */
    public static void clickBlock(Activity mContext,
                                  final long loginUserId,
                                  final JSONArray commentJsonArray,
                                  final JSONObject commentJson,
                                  final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter
    ) {
        AndroidUtils.showDialogYesNo(
                mContext,
                R.string.block,
                R.string.block_user_ask,
                true, true,
                (dialog, which) -> blockUser(mContext, loginUserId, commentJsonArray, commentJson, adapter)
        );
    }

    /**
     * Toggles a block of the entry's writer. Signed-out users go to the sign-in screen.
     */
    private static void blockUser(Activity mContext,
                                  final long loginUserId,
                                  final JSONArray commentJsonArray,
                                  final JSONObject commentJson,
                                  final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter
    ) {
        final long blockUserId = commentJson.optLong("user_id");
        if (loginUserId <= 0) {
            Intent myIntent = new Intent(mContext, SigninActivity.class);
            mContext.startActivity(myIntent);
            return;
        }
        // The blocked user's id is sent in the query string with a null body.
        String servicePath = "/user/block_user?id=" + blockUserId;

        String urlString = BibleConfig.getServerUrl(mContext) + servicePath;

        WeakReference<Activity> wrActivity = new WeakReference<Activity>(mContext);
        Consumer<byte[]> successConsumer = (byte[] responseBytes) -> {
            KProgressHUD.dismissStatic(wrActivity.get());
            JSONObject responseJsonObject = JSONValue.optParseJSONObject(responseBytes);
            if (responseJsonObject != null) {
                if (responseJsonObject.optInt("code") == 200) {
                    int isBlock = responseJsonObject.optInt("block");
                    // Rows are dropped only when "block" is 1. Every entry by the blocked user is
                    // gathered first and then removed in one removeAll on the UI thread, right
                    // before the list is redrawn, so removals never shift the indexes the loop is
                    // reading nor change the list under a binding.
                    List<JSONObject> jsonList = new ArrayList<>();
                    if (isBlock == 1) {
                        for (int i = 0; i < commentJsonArray.size(); i++) {
                            JSONObject jsonObject = (JSONObject) commentJsonArray.get(i);
                            long userId = jsonObject.optLong("user_id");
                            if (userId == blockUserId) {
                                jsonList.add(jsonObject);
                            }
                        }
                    }
                    // "block" equal to 0 shows unblock_success; any other value shows
                    // block_success.
                    int messageResourceId = R.string.block_success;
                    if (isBlock == 0) {
                        messageResourceId = R.string.unblock_success;
                    }
                    String successMessage = wrActivity.get().getResources().getString(messageResourceId);

                    // Inside TopicActivity the screen is closed after the rows are removed;
                    // elsewhere the adapter is redrawn.
                    Runnable runnable = () -> {
                        commentJsonArray.removeAll(jsonList);
                        if (mContext instanceof TopicActivity) {
                            mContext.finish();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        Toast.makeText(wrActivity.get(), successMessage, Toast.LENGTH_SHORT).show();
                    };
                    wrActivity.get().runOnUiThread(runnable);
                } else {
                    String errorMessage = responseJsonObject.getAsString("msg");
                    errorMessage = "request error:" + errorMessage;
                    Util.snackOnUiThread(wrActivity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);

                }
            } else {
                // Unlike delete and follow, an unparsable response here shows a server-error
                // toast.
                Runnable runnable = () -> Toast.makeText(wrActivity.get(), R.string.server_error, Toast.LENGTH_SHORT).show();
                wrActivity.get().runOnUiThread(runnable);
            }
        };

        // A transport failure dismisses the HUD and shows the error text.
        Consumer<String> failConsumer = (String errorMessage) -> {
            KProgressHUD.dismissStatic(wrActivity.get());
            Util.snackOnUiThread(wrActivity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
        };

        KProgressHUD.showOnUniThread(mContext);
        HttpUtil.requestAsync(mContext, urlString, null, successConsumer, failConsumer);
    }



    /**
     * Sends a like for the topic and shows the new like count.
     */
    private void clickThumbUp(LinearLayout linearLayout, JSONObject topicJson) {

        // Signed-out users (stored id 0) are sent to the sign-in screen and no request is made.
        SharedPreferences sharedPref = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        long userId = sharedPref.getLong("user_id", 0);
        if (userId <= 0) {
            Intent myIntent = new Intent(mContext, SigninActivity.class);
            mContext.startActivity(myIntent);
            return;
        }

        // The topic id is sent as a form field, converted to text by string concatenation.
        RequestBody formBody = new FormBody.Builder()
                .add("EntityType", "topic")
                .add("EntityId", topicJson.optInt("id") + "")
                .build();

        String servicePath = "/topic/like";
        String urlString = BibleConfig.getServerUrl(mContext) + servicePath;

        // The row layout is held weakly until the response arrives.
        WeakReference<LinearLayout> wrLinearLayout = new WeakReference<>(linearLayout);

        Consumer<byte[]> successConsumer = (byte[] responseBytes) -> {
            KProgressHUD.dismissStatic(wrForumActivity.get());
            JSONObject responseJsonObject = JSONValue.optParseJSONObject(responseBytes);
            if (responseJsonObject != null) {
                if (responseJsonObject.optInt("code") == 200) {

                    // The count comes from the server reply; a missing value reads as 0.
                    int likeCount = responseJsonObject.optInt("like_count");

                    // Besides updating the visible count, the value is written back into the topic
                    // object. Because onBindViewHolder reads "like_count", a later rebind of the
                    // row shows the new number.
                    Runnable runnable = () -> {
                        TextView tvThumbUpInner = wrLinearLayout.get().findViewById(R.id.tv_thumb_up);
                        // Locale.US keeps the digits as plain ASCII whatever the device locale.
                        tvThumbUpInner.setText(String.format(Locale.US,"%d", likeCount));
                        topicJson.put("like_count", likeCount);
                    };
                    wrForumActivity.get().runOnUiThread(runnable);
                } else {
                    String errorMessage = responseJsonObject.getAsString("msg");
                    // The server message is prefixed with the localized "error" string.
                    errorMessage = mContext.getResources().getString(R.string.error) + ":" + errorMessage;
                    Util.snackOnUiThread(wrForumActivity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
                }
            }
        };

        // A transport failure dismisses the HUD and shows the error text.
        Consumer<String> failConsumer = (String errorMessage) ->{
            KProgressHUD.dismissStatic(wrForumActivity.get());
            Util.snackOnUiThread(wrForumActivity.get(), null, errorMessage, false, Snackbar.LENGTH_LONG);
        } ;

        KProgressHUD.showOnUniThread(mContext);
        HttpUtil.requestAsync(mContext, urlString, formBody, successConsumer, failConsumer);
    }

    /**
     * Opens TopicActivity with the topic's id and title as the "topic_id" and "topic_title"
     * extras.
     */
    private void clickComments(LinearLayout linearLayout, JSONObject topicJson) {
        int id = topicJson.optInt("id");
        Intent myIntent = new Intent(mContext, TopicActivity.class);
        myIntent.putExtra("topic_id", id);
        myIntent.putExtra("topic_title", topicJson.getAsString("title"));
        mContext.startActivity(myIntent);

    }

    /**
     * Holds the row's views, looked up once when the view is created so that binds reuse them.
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        AudioView audioPlayerView;
        ImageView iv_pic;
        TextView tv_name;
        TextView tv_time;
        TextView tv_title;
        TextView tv_content;
        TextView tv_thumb_up;
        TextView tv_comment;
        ImageButton thumbUpImageButton;
        ImageButton commentImageButton;
        ImageButton moreImageButton;
        LinearLayout thumbUpLayout;
        LinearLayout commentsLayout;

        /**
         * Each field is looked up by its id in the topic row layout.
         */
        public TopicViewHolder(View itemView) {

            super(itemView);
            audioPlayerView= itemView.findViewById(R.id.audio_player_view);
            tv_name =  itemView.findViewById(R.id.item_topic_recy_tv_name);
            tv_time =  itemView.findViewById(R.id.item_topic_recy_tv_time);
            tv_title =  itemView.findViewById(R.id.item_topic_recy_tv_title);
            tv_content =  itemView.findViewById(R.id.item_topic_recy_tv_content);
            tv_thumb_up =  itemView.findViewById(R.id.tv_thumb_up);
            tv_comment =  itemView.findViewById(R.id.tv_comment);
            iv_pic =  itemView.findViewById(R.id.item_topic_recy_iv_pic);

            thumbUpImageButton = itemView.findViewById(R.id.ib_thumb_up);
            commentImageButton = itemView.findViewById(R.id.ib_comment);
            moreImageButton = itemView.findViewById(R.id.comment_item_more);
            thumbUpLayout = itemView.findViewById(R.id.thumb_up_layout);
            commentsLayout = itemView.findViewById(R.id.comments_layout);
        }
    }
}
