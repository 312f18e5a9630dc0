/*
 * Builds three rows of radio buttons at run time, for text size, reading colours and theme colour,
 * each preselected from the stored value. Every row is added by addChoices and gets its listener
 * only afterwards, so preselecting writes nothing. Each later check maps the button's position to
 * the matching array entry and saves it at once.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.ColorMap;

/**
 * The reading view's text size and colours, kept in the "BIBLE" preferences as verse_font_size,
 * verse_text_color and verse_background_color, which VerseManager applies on return; and the
 * theme colour kept by ColorMap, whose change recreates the open screens.
 */
public class FontColorSettingActivity extends BaseActivity {
    /**
     * The sizes offered, in the order of the buttons; 18 is the size assumed when none is stored.
     */
    public static final int[] FONT_SIZES = {14, 18, 22, 26};
    /** text and background colour of each entry of R.array.font_colors; the first is the default */
    public static final String[][] FONT_COLORS = {{"#212121", "#FFFFFF"}, {"#5D4037", "#FBF0D9"}, {"#E0E0E0", "#121212"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_color_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.font_color);

        final SharedPreferences sp = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String[] sizes = new String[FONT_SIZES.length];
        // Stays -1 when the stored size is not in FONT_SIZES, and then no size button starts
        // checked.
        int sizeIndex = -1;
        for (int i = 0; i < FONT_SIZES.length; i++) {
            sizes[i] = String.valueOf(FONT_SIZES[i]);
            if (FONT_SIZES[i] == sp.getInt("verse_font_size", FONT_SIZES[1])) {
                sizeIndex = i;
            }
        }
        int colorIndex = -1;
        for (int i = 0; i < FONT_COLORS.length; i++) {
            // Only the text colour is compared, so an entry is found by its first colour alone.
            if (FONT_COLORS[i][0].equals(sp.getString("verse_text_color", FONT_COLORS[0][0]))) {
                colorIndex = i;
            }
        }
        int themeIndex = -1;
        for (int i = 0; i < ColorMap.THEME_COLORS.length; i++) {
            // The theme buttons follow the order of ColorMap.THEME_COLORS, so R.array.theme_colors
            // needs the same length and order.
            if (ColorMap.THEME_COLORS[i] == colorMap.getThemeColor()) {
                themeIndex = i;
            }
        }
        addChoices(R.string.font_size, sizes, sizeIndex).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's position in the group is the array index, because
                // addChoices adds the buttons in array order and nothing else. Likewise,
                // R.array.font_colors must line up with FONT_COLORS.
                int index = group.indexOfChild(group.findViewById(checkedId));
                sp.edit().putInt("verse_font_size", FONT_SIZES[index]).apply();
            }
        });
        addChoices(R.string.font_colors, getResources().getStringArray(R.array.font_colors), colorIndex).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = group.indexOfChild(group.findViewById(checkedId));
                // Both colours of the pair are written in one apply, so the text and background
                // colours always change together.
                sp.edit().putString("verse_text_color", FONT_COLORS[index][0])
                        .putString("verse_background_color", FONT_COLORS[index][1]).apply();
            }
        });
        addChoices(R.string.theme_color, getResources().getStringArray(R.array.theme_colors), themeIndex).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = group.indexOfChild(group.findViewById(checkedId));
                // setThemeColor does nothing for the colour already set; otherwise it notifies
                // ColorMap's listeners.
                colorMap.setThemeColor(ColorMap.THEME_COLORS[index]);
            }
        });
    }

    /**
     * Adds a title and a radio group of the names to the settings layout, the checked index
     * checked before any listener is set.
     */
    RadioGroup addChoices(int titleId, String[] names, int checked) {
        // Each call appends to the end of settings_layout, so the order of the calls is the order
        // on screen.
        LinearLayout layout = findViewById(R.id.settings_layout);
        TextView title = new TextView(this);
        title.setText(titleId);
        layout.addView(title);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(this);
            // RadioGroup tracks the checked button by its id, so every button needs a unique id.
            button.setId(View.generateViewId());
            button.setText(names[i]);
            group.addView(button);
            if (i == checked) {
                button.setChecked(true);
            }
        }
        layout.addView(group);
        return group;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
