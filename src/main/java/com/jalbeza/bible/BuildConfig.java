package com.jalbeza.bible;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalbeza.bible.burmese";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "burmese_free";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.5";
  public static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final boolean AUDIO_FREE = true;
  public static final String NEW_TESTAMENT_SECOND = "New Testament";
  public static final String EMAIL_SUBJECT = "[Android]Suggestions for Burmese Bible";
  public static final String LOCAL_STORAGE_PATH = "bibleburmese";
  public static final boolean HAS_TTS = true;
  public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";
  public static final String CONFIG_FILE = "bible_20240321.json";
  public static final String OLD_TESTAMENT = "Kawenata Tawhito";
  public static final boolean IS_CATHOLIC = false;
  public static final boolean IS_PAID = false;
  public static final boolean HAS_AUDIO = true;
  public static final String OLD_TESTAMENT_SECOND = "Old Testament";
  public static final String NEW_TESTAMENT = "Kawenata Hou";
  public static final boolean IS_BILINGUAL = true;
}
