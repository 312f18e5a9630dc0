/*
 * Fetches one of three user lists from the server and shows the nicknames in a plain list view.
 * The intent's flag picks both the title and the server path. The request runs with the progress
 * HUD, and its answer is parsed before the adapter is set on the UI thread. When the list is
 * missing, the server's message or a generic error is shown and the list stays empty.
 */
package com.jalbeza.forum;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Lists by nickname the users followed (extra "flag" 10), the fans (11) or the users blocked (12).
 */
public class MyFollowBlockActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_follow_block);
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        // Any flag other than 11 or 12, including a missing extra, falls back to the follow list.
        int flag = getIntent().getIntExtra("flag", 10);
        setTitle(flag == 11 ? R.string.my_fans : flag == 12 ? R.string.my_block : R.string.my_follow);
        String path = flag == 11 ? "/user/fans_list" : flag == 12 ? "/user/block_list" : "/user/follow_list";
        ListView listView = findViewById(R.id.list_view);

        // The callbacks reach the activity only through this weak reference, so a pending request
        // does not keep the activity alive.
        WeakReference<MyFollowBlockActivity> weakActivity = new WeakReference<>(this);
        KProgressHUD.showOnUniThread(this);
        HttpUtil.requestAsync(this, BibleConfig.getServerUrl(this) + path, null, bytes -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(bytes);
            JSONArray userList = jsonObject == null ? null : jsonObject.optJSONArray("user_list");
            List<String> nicknames = new ArrayList<>();
            // The null check in the loop condition turns a missing user_list into an empty
            // nickname list.
            for (int i = 0; userList != null && i < userList.size(); i++) {
                nicknames.add(userList.optJSONObject(i).getAsString("nickname"));
            }
            // Bytes that cannot be parsed give the generic server error; otherwise the server's
            // own msg is used.
            String msg = jsonObject == null ? getString(R.string.server_error) : jsonObject.getAsString("msg");
            weakActivity.get().runOnUiThread(() -> {
                // The adapter is set even after an error, so any earlier rows are replaced by an
                // empty list.
                if (userList == null) {
                    Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show();
                }
                listView.setAdapter(new ArrayAdapter<>(weakActivity.get(), android.R.layout.simple_list_item_1, nicknames));
            });
        }, msg -> {
            // A transport failure only dismisses the HUD and shows its message; no adapter is set.
            KProgressHUD.dismissStatic(weakActivity.get());
            weakActivity.get().runOnUiThread(() -> Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show());
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
