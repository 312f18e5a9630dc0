package com.jalbeza.setting;

import com.jalbeza.bible.BaseActivity;

public class FontColorSettingActivity extends BaseActivity {
}
