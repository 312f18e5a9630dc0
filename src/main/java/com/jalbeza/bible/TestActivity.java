package com.jalbeza.bible;

public class TestActivity extends BaseActivity {
}
