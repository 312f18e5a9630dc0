package com.jalbeza.forum;

import com.jalbeza.bible.BaseActivity;

public class MyFollowBlockActivity extends BaseActivity {
}
