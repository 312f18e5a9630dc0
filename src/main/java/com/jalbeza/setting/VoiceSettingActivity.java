/*
 * Binds two seek bars to float preferences and keeps a label beside each that shows the current
 * value. bindSetting reads the stored value, then sets the label and the bar position, and only
 * then attaches a listener that saves every new position at once.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;

/**
 * Text-to-speech speed and pitch, each 0.5 to 2.0, stored in "BIBLE" as "tts_speed" and
 * "tts_pitch" where SpeakPlayService.setSpeedAndPitch reads them.
 */
public class VoiceSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.audio_setting);
        bindSetting(R.id.tts_speed, R.id.tts_speed_label, R.string.tts_speed, "tts_speed");
        bindSetting(R.id.tts_pitch, R.id.tts_pitch_label, R.string.tts_pitch, "tts_pitch");
    }

    void bindSetting(int seekBarId, int labelId, int labelText, String key) {
        SharedPreferences sp = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SeekBar seekBar = findViewById(seekBarId);
        TextView label = findViewById(labelId);
        // 1.0 is used when nothing is stored for the key.
        float value = sp.getFloat(key, 1f);
        label.setText(getString(labelText, value));
        // The progress is the value times ten, minus five: 1.0 gives 5, 0.5 gives 0 and 2.0 gives
        // 15. The listener reverses this, so progress 15 gives (15 + 5) / 10 = 2.0. Rounding keeps
        // a stored float such as 1.3 on its step.
        seekBar.setProgress(Math.round(value * 10) - 5);
        // The listener is set after setProgress, so showing the stored value does not write it
        // back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float newValue = (progress + 5) / 10f;
                label.setText(getString(labelText, newValue));
                // Every step is saved at once, whether it comes from touch or from code, with no
                // separate confirm.
                sp.edit().putFloat(key, newValue).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
