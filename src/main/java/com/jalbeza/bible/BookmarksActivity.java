package com.jalbeza.bible;

public class BookmarksActivity extends BaseActivity {
}
