/*
 * Shows the dialog for writing or editing a note and posts it to the server. The save button
 * checks the content and builds a form body that either names the note to update or, for a new
 * note, ties it to a bible and verse range. It then closes the dialog, shows a progress indicator
 * and sends the request through HttpUtil.requestAsync. Both result handlers hide the indicator
 * first; a reply with code 200 reaches the caller's callback and a "note" local broadcast, and
 * anything else shows a snackbar.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

public class NotesActivity extends BaseActivity {

    /**
     * The note dialog (write_comment_layout). A noteId of 0 or less adds a note, a positive one
     * updates it. A note on a verse carries bibleCode, bookId, chapterId and the verses
     * startIndex..endIndex; verseId is the verse marked in the reading view. After a save the
     * callback gets the note id, the content and the server's JSON, and the "note" broadcast goes
     * to VerseManager ("update_item" added for an update).
     */
    public static void showEditNoteDialog(Activity activity, int noteId, boolean isPublic, int bookId, int chapterId,
                                          int verseId, int startIndex, int endIndex, String bibleCode, String title,
                                          String content, VarConsumer callback) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.write_comment_layout, null);
        EditText etTitle = dialogView.findViewById(R.id.note_title);
        EditText etContent = dialogView.findViewById(R.id.note_content);
        CheckBox cbPublic = dialogView.findViewById(R.id.cb_public);
        etTitle.setText(title);
        etContent.setText(content);
        cbPublic.setChecked(isPublic);
        // The dialog is built before the listeners so that the cancel and save handlers can
        // dismiss it.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(dialogView).create();
        dialogView.findViewById(R.id.note_cancel).setOnClickListener(v -> alertDialog.dismiss());
        dialogView.findViewById(R.id.note_save).setOnClickListener(v -> {
            String newContent = etContent.getText().toString().trim();
            // Empty or whitespace-only content only shows a snackbar; the dialog stays open so the
            // text can be changed.
            if (newContent.isEmpty()) {
                Util.snackOnUiThread(activity, null, activity.getString(R.string.data_empty), true, Snackbar.LENGTH_SHORT);
                return;
            }
            FormBody.Builder body = new FormBody.Builder()
                    .add("Title", etTitle.getText().toString().trim())
                    .add("Content", newContent)
                    .add("IsPublic", cbPublic.isChecked() ? "1" : "0");
            // An update names the note by EntityType and EntityId. A new note with a bibleCode
            // gets the bible, chapter and verse range, and a new note without one sends only
            // title, content and IsPublic.
            if (noteId > 0) {
                body.add("EntityType", "topic").add("EntityId", String.valueOf(noteId));
            } else if (bibleCode != null) {
                body.add("BibleCode", bibleCode).add("BookId", String.valueOf(bookId)).add("ChapterId", String.valueOf(chapterId))
                        .add("VerseStart", String.valueOf(startIndex)).add("VerseEnd", String.valueOf(endIndex));
            }
            // The base address from BibleConfig plus /topic/update when noteId is positive,
            // /topic/add otherwise.
            String url = BibleConfig.getServerUrl(activity) + (noteId > 0 ? "/topic/update" : "/topic/add");
            Consumer<byte[]> success = bytes -> {
                KProgressHUD.dismissStatic(activity);
                JSONObject json = JSONValue.optParseJSONObject(bytes);
                // A body that is not a JSON object counts as a server error; any code other than
                // 200 shows the server's msg.
                if (json == null || json.optInt("code") != 200) {
                    Util.snackOnUiThread(activity, null, json == null ? activity.getString(R.string.server_error) : json.getAsString("msg"), true, Snackbar.LENGTH_SHORT);
                    return;
                }
                // The reply's id goes to the callback before the broadcast is sent.
                int id = json.optInt("id");
                if (callback != null) {
                    callback.accept(id, newContent, json);
                }
                // The extras carry the arguments given, so the receiver can tell whether the verse
                // belongs to the chapter it shows.
                Intent intent = new Intent("note");
                intent.putExtra("bible_code", bibleCode);
                intent.putExtra("book_id", bookId);
                intent.putExtra("chapter_id", chapterId);
                intent.putExtra("verse_id", verseId);
                if (noteId > 0) {
                    intent.putExtra("update_item", noteId);
                }
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            };
            Consumer<String> failure = message -> {
                KProgressHUD.dismissStatic(activity);
                Util.snackOnUiThread(activity, null, message, true, Snackbar.LENGTH_SHORT);
            };
            // The dialog closes as soon as the request is sent; the progress indicator stays until
            // one of the two handlers dismisses it.
            alertDialog.dismiss();
            KProgressHUD.showOnUniThread(activity);
            // The app's package goes along as "app", so the note shows in the "this app" tab.
            HttpUtil.requestAsync(activity, url, body.build(), true, success, failure);
        });
        alertDialog.show();
    }
}
