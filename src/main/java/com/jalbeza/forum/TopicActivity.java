package com.jalbeza.forum;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.audio.FileDeleteListener;
import com.jalbeza.bible.BaseActivity;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class TopicActivity extends BaseActivity implements FileDeleteListener {

    public static void updateComment(Activity activity, String content, int replyTo, int commentId,
                                     RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int isPublic,
                                     JSONArray commentJsonArray, JSONObject commentJson) {
    }

    public void clickReply(TextView tvCommentCount, int type, int replyId, String replyContent) {
    }

    @Override
    public void onFileDeleted() {
    }
}
