package com.jalbeza.bible;

public class SearchActivity extends BaseActivity {
}
