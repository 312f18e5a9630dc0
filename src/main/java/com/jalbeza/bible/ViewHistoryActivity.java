package com.jalbeza.bible;

public class ViewHistoryActivity extends BaseActivity {
}
