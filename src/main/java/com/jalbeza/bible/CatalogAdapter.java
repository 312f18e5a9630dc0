/*
 * Builds the rows of a two-level catalog list of bibles, books and chapters, and handles choosing
 * a bible version for one of two slots. Each group row shows a name and a chapter count, and each
 * child row is drawn as a bible row, a book row or a chapter-number grid, chosen by the child's
 * item type. Bible choices, the audio type and extra options are stored in the "BIBLE" shared
 * preferences. Selecting a bible or chapter ends in a local broadcast with status
 * "onSelectChapter". Database downloads are handed to AudioPlayService or cancelled through the
 * TaskRunner singleton.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Groups come from groupArray and children from childArray, both addressed by the same group
 * position.
 */
public class CatalogAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<BookItem> groupArray;
    /**
     * Holds one inner list per group, so it must have at least as many entries as groupArray has
     * items, or getChildrenCount and getChild fail for the extra groups.
     */
    private List<List<BookItem>> childArray;
    private LayoutInflater mInflater;
    /**
     * A view holder cached in a row's tag so that findViewById runs once per inflated view. It is
     * shared by group rows and book rows, and book rows use only name and count.
     */
    private class GroupHolder {
        TextView name;
        ImageView indicator;
        TextView count;

        public GroupHolder(View v) {
            name = v.findViewById(R.id.group_name);
            indicator = v.findViewById(R.id.group_indicator);
            count = v.findViewById(R.id.online_count);
        }
    }

    /**
     * Keeps the given lists as they are rather than copying them, so later changes to those lists
     * show up on the next redraw.
     */
    public CatalogAdapter(Context context, List<BookItem> groupArray, List<List<BookItem>> childArray) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.groupArray = groupArray;
        this.childArray = childArray;
    }

    /**
     * Only swaps the reference and does not notify the list, so the list shows the new data only
     * after a refresh is requested.
     */
    public void setGroupArray(List<BookItem> groupArray) {
        this.groupArray = groupArray;
    }

    public void setChildArray(List<List<BookItem>> childArray) {
        this.childArray = childArray;
    }

    public List<List<BookItem>> getChildArray() {
        return this.childArray;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childArray.get(groupPosition).size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childArray.get(groupPosition).get(childPosition);
    }

    /**
     * Positions serve as ids, which fits hasStableIds returning false: ids change whenever items
     * move.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Returning false tells the list that some items may be disabled, so it checks
     * isChildSelectable, which here allows every child.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View v, ViewGroup parent) {

        BookItem bookItem = childArray.get(groupPosition).get(childPosition);

        // Type 1 gives a bible row with select, download and settings controls. Type 2 gives a
        // grid of chapter buttons, and type 0 gives a book row with a chapter count.
        switch (bookItem.getItemType()) {
            case 1:
                v = buildBibleView(v, bookItem, groupPosition, childPosition);
                break;
            case 2:
                v = buildChapterView(v, bookItem);
                break;
            case 0:
                v = buildBookView(v, bookItem);
                break;
        }

        return v;

    }

    @Override
    public int getGroupCount() {
        return groupArray.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupArray.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View v,
                             ViewGroup parent) {
        // Recycled group views are reused as they are, because group rows are all built from the
        // same layout.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_group_view, null);
        }
        GroupHolder holder = getGroupHolder(v);

        BookItem item = groupArray.get(groupPosition);
        // An RTL flag of exactly 1 aligns the name to the text end. Any other value aligns it to
        // the start.
        if (item.getIsRTL()==1) {
            holder.name.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            holder.name.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }

        // The stored font size is clamped to 16..28 sp. For example, a stored 32 gives 28, a
        // stored 10 gives 16, and a missing value gives the default 16.
        SharedPreferences sp = v.getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int textSize = sp.getInt("catalog_font_size", 16);
        if (textSize > 28) {
            textSize = 28;
        }
        if (textSize < 16) {
            textSize = 16;
        }
        holder.name.setTextSize(textSize);
        holder.name.setText(item.getName());
        holder.count.setText(item.getChapters() + "");
        if (isExpanded)//展开
            holder.indicator.setImageResource(R.drawable.indicator_expanded);
        else
            holder.indicator.setImageResource(R.drawable.indicator_unexpanded);
        return v;
    }

    /**
     * Returns the cached holder from the view's tag, creating and attaching one the first time a
     * view is seen.
     */
    private GroupHolder getGroupHolder(View v) {
        GroupHolder holder = (GroupHolder) v.getTag();
        if (holder == null) {
            holder = new GroupHolder(v);
            v.setTag(holder);
        }
        return holder;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reports the adapter as non-empty even when groupArray has no items.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Runs when a bible row's select button is tapped. It checks that the bible can be used, then
     * saves the choice to the slot picked by bibleIndex, possibly after an ad prompt.
     */
    private void selectBible(BookItem item) {
        // A bible marked for download needs its database file present before it can be selected,
        // otherwise only a toast is shown.
        if (item.getDownload() == 1) {
            String filePath = AudioLink.getLocalFilePath(context);
            File distFile = new File(filePath, item.getDbName() + ".db");
            if (!distFile.exists()) {
                Toast.makeText(context, R.string.download_bible_tips, Toast.LENGTH_LONG).show();
                return;
            }
        }

        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // The chosen bible must differ from the one in the other slot
        String key;
        // equalsIgnoreCase returns false for a null argument, so while the other slot has never
        // been set, any bible is accepted.
        if (bibleIndex == 0) {
            String currentCode = sp.getString("second_bible_code", null);
            if (item.getBibleCode().equalsIgnoreCase(currentCode)) {
                Toast.makeText(context, R.string.same_bible_version_error, Toast.LENGTH_LONG).show();
                return;
            }
            key = "first_bible_code";
        } else {
            String currentCode = sp.getString("first_bible_code", null);
            if (item.getBibleCode().equalsIgnoreCase(currentCode)) {
                Toast.makeText(context, R.string.same_bible_version_error, Toast.LENGTH_LONG).show();
                return;
            }
            key = "second_bible_code";
        }
        // The ad check is called by class and method name through reflection, and its result is
        // unboxed, so it must return a non-null Boolean.
        boolean should = (Boolean) Util.invokeStaticMethod("canShowRewardedInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class<?>[]{Context.class}, new Object[]{context});
        // When an ad is offered, the choice is saved after OK (and the ad) or Cancel.
        if (should) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.display_ads_title);
            dialog.setMessage(R.string.display_ads_content);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // DialogInterface.BUTTON_POSITIVE is -1, so this check passes when the OK
                    // button is pressed and the ad is requested before the choice is saved.
                    if (i < 1) {
                        Util.invokeStaticMethod("showRewardedInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class<?>[]{Activity.class}, new Object[]{(Activity)context});
                    }
                    makeBibleVersion(key, item);
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    makeBibleVersion(key, item);
                }
            });
            dialog.create().show();
        } else {
            makeBibleVersion(key, item);
        }
    }

    /**
     * Stores the bible code under the slot key. It then opens the config dialog when there is more
     * than one audio type or any extra option, and otherwise jumps straight to the bible's start
     * book.
     */
    void makeBibleVersion(String key, BookItem item) {
        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, item.getBibleCode());
        editor.apply();
        if ((item.getAudioArray()!=null && item.getAudioArray().size() > 1) || (item.getOtherArray()!=null && !item.getOtherArray().isEmpty())) {
            // With quit set to true, pressing OK in the config dialog also sends the start-book
            // broadcast, so both branches end in the same navigation.
            showConfigView(context, item, true);
        } else {
            int bookId = item.getStartBookId();
            goSelectChapter(context, bookId, 0);
        }
    }

    /**
     * Sends a local broadcast to receivers in the same process. Zero or negative ids are left out
     * of the intent, so makeBibleVersion, which passes chapterId 0, sends only the book id.
     */
    private void goSelectChapter(Context context, int bookId, int chapterId) {
        Intent audioIntent = new Intent();
        audioIntent.setAction("com.jalbeza.audio");
        audioIntent.putExtra("status", "onSelectChapter");
        if (bookId > 0) {
            audioIntent.putExtra("bookId", bookId);
        }
        if (chapterId > 0) {
            audioIntent.putExtra("chapterId", chapterId);
        }
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        mLocalBroadcastManager.sendBroadcast(audioIntent);
    }

    /**
     * Fills a bible row with its short and full names, the select button, the download button and
     * the settings button. It rebinds the click listeners each time because recycled rows may
     * belong to another item.
     */
    private View buildBibleView(View v, final BookItem item, int groupPosition, final int childPosition) {
        // Only a bible row is reused: a recycled book row or chapter grid lacks its views.
        if (v == null || v.findViewById(R.id.selectBible) == null) {
            v = mInflater.inflate(R.layout.list_bible_view, null);
        }
        TextView shortLabel = v.findViewById(R.id.group_name);
        shortLabel.setText(item.getName());
        TextView label = v.findViewById(R.id.bible_full_name);
        label.setText(item.getFullName());

        Button selectBible = v.findViewById(R.id.selectBible);
        selectBible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBible(item);
            }
        });

        final DownloadButton btnDownload = v.findViewById(R.id.bibleDownload);
        // Only bibles with a download flag of 0 hide the download button. Any other value shows
        // it.
        if (item.getDownload() == 0) {
            btnDownload.setVisibility(View.GONE);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
        }
        // The button state follows the presence of the local database file: if the file exists it
        // shows as downloaded, otherwise it is reset.
        String filePath = AudioLink.getLocalFilePath(context);
        final File distFile = new File(filePath, item.getDbName() + ".db");
        if (distFile.exists()) {
            btnDownload.setDownloadSuccess();
        } else {
            btnDownload.reset();
        }
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // distFile is checked again at tap time, because the download may have finished
                // after the row was drawn.
                if (distFile.exists()) {
                    Toast.makeText(context, R.string.file_downloaded_toast, Toast.LENGTH_LONG).show();
                    return;
                }
                DownloadButton button = (DownloadButton) view;
                TaskRunner taskRunner = TaskRunner.getInstance();
                // A tap while any download is running cancels that download instead of starting a
                // new one, resetting downloadIndex to 0 and stopping this button's spinner.
                if (taskRunner.isDownloading.get()) {
                    taskRunner.downloadIndex.set(0);
                    taskRunner.cancelTask();
                    button.stopSpin();
                } else {
                    // The tapped button is kept in a public field, and the zip URL is stored in
                    // the button's tag before the service is asked to download the database.
                    currentDownloadButton = button;
                    String serverPath = "https://www.bible-files.example/bible/db/" + item.getDbName() + ".zip";
                    btnDownload.setTag(serverPath);
                    Intent service = new Intent(context.getApplicationContext(), AudioPlayService.class);
                    service.setAction("downloadDatabase");
                    service.putExtra("fileName", item.getDbName() + ".zip");
                    service.putExtra("url", serverPath);
                    context.startService(service);
                }

            }
        });

        View optionMenu = v.findViewById(R.id.setting);
        // The settings button is shown only for bibles with a chapter count above zero.
        if (item.getChapters() > 0) {
            optionMenu.setVisibility(View.VISIBLE);
        } else {
            optionMenu.setVisibility(View.GONE);
        }
        optionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigView(context, item, false);
            }
        });
        return v;
    }
    /**
     * Picks the slot that selectBible writes to: 0 means "first_bible_code", and any other value
     * means "second_bible_code".
     */
    public int bibleIndex;
    /**
     * Shows the config dialog, which has only an OK button. Option changes are saved as soon as
     * they are made, so OK only closes the dialog, and when quit is true it also navigates to the
     * start book.
     */
    private void showConfigView(final Context context, final BookItem item, final boolean quit) {
        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (quit) {
                    int bookId = item.getStartBookId();
                    goSelectChapter(context, bookId, 0);
                }
            }
        };
        View v = buildConfigView(item);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(v)
                .setPositiveButton("OK", action).create();
        dialog.setTitle(R.string.config_bible);
        dialog.show();
    }
    /**
     * Returns an empty LinearLayout unless the item has at least two audio types or at least one
     * extra option. In that case it adds a radio group for audio types and checkboxes for the
     * options.
     */
    private View buildConfigView(final BookItem item) {
        LinearLayout ll = new LinearLayout(context);
        if ((item.getAudioArray() != null && item.getAudioArray().size() >= 2) || (item.getOtherArray() != null && !item.getOtherArray().isEmpty())) {
            int padding = (int) Util.convertDp2Px(context, 10f);
            // padding is 10dp here, giving 20dp left padding and 10dp top and bottom.
            ll.setPadding(padding*2, padding, 0, padding);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

            if (item.getAudioArray() != null && item.getAudioArray().size() > 1) {
                // The audio choice is stored per bible, under "audio_type_" followed by the bible
                // code.
                final String key = "audio_type_" + item.getBibleCode();
                String currentAudio = sp.getString(key, null);

                final RadioGroup radioGroup = new RadioGroup(context);
                TextView radioTitle = new TextView(context);
                radioTitle.setText(context.getResources().getString(R.string.audio_type)+":");
                radioTitle.setTextColor(ContextCompat.getColor(context,
                        R.color.text_color_primary));
                radioTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.addView(radioTitle);
                radioGroup.setPadding(0,0,0, padding);
                radioGroup.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < item.getAudioArray().size(); i++) {
                    // Each audio entry supplies "name" as the label and "code" as the tag, and the
                    // tag is the value saved when the radio button is picked.
                    JSONObject obj = item.getAudioArray().optJSONObject(i);

                    RadioButton radioItem = new RadioButton(context);
                    if (radioItem.getButtonDrawable()!=null) {
                        radioItem.getButtonDrawable()
                                .setColorFilter(ContextCompat.getColor(context,
                                        R.color.text_color_primary), PorterDuff.Mode.SRC_IN);
                    }
                    String name = obj.optString("name");
                    String code = obj.optString("code");
                    radioItem.setText(name);
                    radioItem.setTextColor(ContextCompat.getColor(context,
                            R.color.text_color_primary));
                    radioItem.setTag(code);
                    radioGroup.addView(radioItem);
                    // Without a saved choice the first audio type is checked. A saved code is
                    // matched case-insensitively, and if it matches no entry, no button is
                    // checked.
                    if (currentAudio == null && i == 0) {
                        radioItem.setChecked(true);
                    }
                    if (currentAudio != null && currentAudio.equalsIgnoreCase(code)) {
                        radioItem.setChecked(true);
                    }
                }
                // The listener is attached after the initial setChecked calls, so drawing the
                // dialog does not write a preference. Only user changes do.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        RadioButton select = radioGroup.findViewById(i);
                        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // The saved value is the button's tag turned into a string, which is the
                        // entry's "code".
                        editor.putString(key, select.getTag() + "");
                        editor.apply();
                    }
                });
                ll.addView(radioGroup);
            }

            if (item.getOtherArray() != null && !item.getOtherArray().isEmpty()) {
                for (int i = 0; i < item.getOtherArray().size(); i++) {
                    final JSONObject obj = item.getOtherArray().optJSONObject(i);
                    String name = obj.optString("name");
                    String type = obj.optString("type");
                    int def = obj.optInt("default");
                    final String code = obj.optString("code");

                    // Only entries whose type is "checkbox", in any letter case, produce a
                    // control. Entries of other types are skipped.
                    if ("checkbox".equalsIgnoreCase(type)) {
                        CheckBox checkBox = new CheckBox(context);
                        checkBox.setText(name);
                        // The option's "code" is used directly as the preference key. When nothing
                        // is stored yet, a "default" of 1 means checked and any other value means
                        // unchecked.
                        checkBox.setChecked(sp.getBoolean(code, (def==1)));
                        // As with the radio group, the listener is added after the initial state
                        // is set, so only user toggles are saved.
                        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean(code, b);
                                editor.apply();
                            }
                        });
                        ll.addView(checkBox);
                    }
                }
            }
        }
        return ll;
    }

    /**
     * Always inflates a fresh book row and ignores the recycled view passed in.
     */
    private View buildBookView(View v, final BookItem item) {
        v = mInflater.inflate(R.layout.list_book_view, null);
        GroupHolder holder = getGroupHolder(v);
        String name = item.getName();
        if (item.getIsRTL() == 1) {
            holder.name.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            holder.name.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        holder.name.setText(name);
        SharedPreferences sp = v.getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int textSize = sp.getInt("catalog_font_size", 16);
        if (textSize < 16) {
            textSize = 16;
        }
        if (textSize > 28) {
            textSize = 28;
        }
        // The clamped size is reduced by 2, so book names range from 14 to 26 sp, always 2 sp
        // smaller than the group names.
        holder.name.setTextSize(textSize-2);
        holder.count.setText(item.getChapters() + "");
        return v;
    }

    public DownloadButton currentDownloadButton;

    public final int CHAPTERS_PER_ROW = 5;

    /**
     * Builds a new table of numbered chapter buttons, CHAPTERS_PER_ROW per row. Each button
     * broadcasts its own book id and chapter number.
     */
    private View buildChapterView(View v, final BookItem item) {
        TableLayout tableLayout = new TableLayout(context);

        // Each button is 65dp wide and 60% of that high, which is 39dp.
        int width = (int) Util.convertDp2Px(context, 65f);
        // This is ceiling division. For example, 23 chapters give 23 / 5 = 4 with remainder 3, so
        // 5 rows, while 20 chapters give exactly 4 rows. Zero chapters give no rows.
        int numRows = (item.getChapters() % CHAPTERS_PER_ROW == 0) ? item.getChapters() / CHAPTERS_PER_ROW : item.getChapters() / CHAPTERS_PER_ROW + 1;
        for (int row = 0; row < numRows; row++) {
            TableRow rowLayout = new TableRow(context);
            rowLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            for (int col = 0; col < CHAPTERS_PER_ROW; col++) {
                // Chapter numbers start at 1. With 23 chapters, the last row holds 21, 22 and 23,
                // then stops at 24.
                int cid = row * CHAPTERS_PER_ROW + col + 1;
                if (cid > item.getChapters()) {
                    break;
                } else {
                    final int chapterId = cid;
                    // The book id and chapter number are copied into final locals so that each
                    // button's listener keeps its own values.
                    final int bid = item.getId();
                    Button colButton = new Button(context);
                    colButton.setLayoutParams(new TableRow.LayoutParams(width, (int) (width * 0.6)));
                    colButton.setText(cid + "");
                    colButton.setPadding(0, 0, 0, 0);
                    rowLayout.addView(colButton);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setCornerRadius(16);
                    drawable.setStroke(4, Color.parseColor("#03DAC6"));
                    colButton.setBackground(drawable);
                    colButton.setTextColor(ContextCompat.getColor(context,
                            R.color.text_color_primary));
                    // A tap sends this book and chapter through goSelectChapter. Since both are at
                    // least 1 here, both extras are included.
                    colButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goSelectChapter(context, bid, chapterId);
                        }
                    });
                }

            }
            tableLayout.addView(rowLayout);
        }
        return tableLayout;
    }

}
