/*
 * Shared base for the app's activities: it picks a theme from the ColorMap singleton before the
 * window is built, re-applies it and recreates the activity when the theme colour changes, and on
 * API 35+ pads the decor view by the system-bar and cutout insets. It also installs a process-wide
 * crash handler that starts a mail app with a report holding the stored bible codes, the exception
 * chain and device details, then ends the process. Subclasses call super.onCreate before
 * setContentView so the theme is set before their views are inflated.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalbeza.util.ColorMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Singleton fetched in onCreate; the theme listener is added to it there and removed from it
     * in onDestroy.
     */
    protected ColorMap colorMap;
    /** when true, uses the Material theme variants instead of the app theme */
    protected boolean isMaterial = false;
    /**
     * Kept as a field so onDestroy removes the same listener instance that onCreate registered.
     */
    protected ColorMap.OnThemeColorChangeListener onThemeColorChangeListener;
    /**
     * previousHandler is the default handler that was installed before this activity; crashHandler
     * is this activity's own, compared by identity in onDestroy.
     */
    private Thread.UncaughtExceptionHandler previousHandler, crashHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate because setTheme must take effect before the
        // window and content views exist; a subclass must set isMaterial before this point for it
        // to affect this choice.
        colorMap = ColorMap.getInstance(this);
        updateTheme(colorMap, isMaterial);
        View decorView = getWindow().getDecorView();
        super.onCreate(savedInstanceState);

        /* Tell the system not to enforce navigation bar contrast. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without this the system may draw a translucent scrim behind the navigation bar over
            // the background colour set below.
            getWindow().setNavigationBarContrastEnforced(false);
        }

        /* Handle edge-to-edge on API 35+: apply background + padding
           on the DecorView so content sits above system bars. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Padding the decor view itself moves all content inward by the inset sizes, and the
            // padded margin shows the decor view's background.
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),
                    new OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(View v,
                                WindowInsetsCompat windowInsets) {
                            // Use the bottom_nav_background colour for the system bar areas
                            v.setBackgroundColor(ContextCompat.getColor(BaseActivity.this, R.color.bottom_nav_background));
                            // So content doesn't overlap status bar / nav bar
                            Insets systemBarsInsets = windowInsets.getInsets(
                                    WindowInsetsCompat.Type.systemBars()
                                            | WindowInsetsCompat.Type.displayCutout());
                            v.setPadding(systemBarsInsets.left, systemBarsInsets.top,
                                    systemBarsInsets.right, systemBarsInsets.bottom);
                            // Returning CONSUMED stops the insets from reaching child views, so
                            // they do not pad themselves again on top of the decor view's padding.
                            return WindowInsetsCompat.CONSUMED;
                        }
                    });
        }
        // A theme set with setTheme only affects views inflated afterwards, so recreate() rebuilds
        // the activity to show the new colour.
        onThemeColorChangeListener = themeColor -> {
            updateTheme(colorMap, isMaterial);
            recreate();
        };
        colorMap.addOnThemeColorChangeListener(onThemeColorChangeListener);
        // This handler is process-wide: every created activity replaces it, and onDestroy puts
        // back the one it replaced while its own is still in place, so a destroyed activity's
        // handler does not stay.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    /**
     * Apply the appropriate theme based on current theme colour and material mode.
     * Call this before setContentView() after theme colour changes.
     */
    void updateTheme(ColorMap colorMap, boolean isMaterial) {
        // Example: in Material mode an app theme of AppTheme_Light maps to MaterialLightTheme, and
        // any other app theme resource maps to MaterialTheme; outside Material mode the app theme
        // resource is used as is.
        if (isMaterial) {
            // Material theme variants
            if (colorMap.getAppThemeResource() == R.style.AppTheme_Light) {
                setTheme(R.style.MaterialLightTheme);
            } else {
                setTheme(R.style.MaterialTheme);
            }
        } else {
            // Original app theme
            setTheme(colorMap.getAppThemeResource());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        colorMap.removeOnThemeColorChangeListener(onThemeColorChangeListener);
        if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the custom back item is handled here; every other item goes to the framework
        // handling.
        if ( id == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 崩溃处理，发送给开发者分析
     */
    private void handleUncaughtException(Thread thread, Throwable ex) {
        // Reads the same BIBLE preferences that BibleVersionActivity edits; a missing code is null
        // and prints as "null" in the report.
        SharedPreferences sp = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String first = sp.getString("first_bible_code", null);
        String second = sp.getString("second_bible_code", null);
        // ACTION_SENDTO with a mailto URI targets mail apps; the subject is the package name
        // followed by " Crash Report".
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:developer@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, this.getPackageName() + " Crash Report");
        StringBuilder emailBody = new StringBuilder();
        emailBody.append("The app crashed, but a report will be sent to developer to help fix the issue !\n\n");
        emailBody.append("first:" + first + ",second:" + second + "\n\n");
        // No title is passed, so the trace text starts directly with the exception.
        emailBody.append(getStackTrace(null, ex) + "\n");
        emailBody.append(getPhoneInfo() + "\n\n");
        emailBody.append("The email will be sent to app developer. Please do not remove the above content.");
        intent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
        // The mail app is launched before the process is ended; killProcess followed by
        // System.exit stops the crashed process without passing the exception to previousHandler.
        startActivity(intent);
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void grantPermission(Context context, Intent intent, String path, List<Uri> uris) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * 获取异常堆栈信息
     */
    private String getStackTrace(String title, Throwable throwable) {
        // Collects the trace as a string by printing through a PrintWriter that wraps a
        // StringWriter.
        StringWriter mWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(mWriter);
        if (title != null && !TextUtils.isEmpty(title)) {
            printWriter.println(title);
        }
        // Follows getCause() until it returns null, printing each throwable's trace in turn.
        while (throwable != null) {
            throwable.printStackTrace(printWriter);
            throwable = throwable.getCause();
        }
        String result = mWriter.toString();
        printWriter.close();
        return result;
    }

    public String getPhoneInfo() {
        // Builds the report text in groups: screen width, height and density on one line, then
        // country and language, then each Build field on its own line, then the SDK level, release
        // and a fixed app version name. Example start: "\nSCREEN_WIDTH=1080 SCREEN_HEIGHT=2340
        // DPI=440".
        String SCREEN_WIDTH = "\nSCREEN_WIDTH=" + getResources().getDisplayMetrics().widthPixels;
        String SCREEN_HEIGHT = " SCREEN_HEIGHT=" + getResources().getDisplayMetrics().heightPixels;
        String DPI = " DPI=" + getResources().getDisplayMetrics().densityDpi;
        String COUNTRY = "\nCOUNTRY=" + Locale.getDefault().getCountry();
        String LANGUAGE = " LANGUAGE=" + Locale.getDefault().getLanguage();
        String MANUFACTURER = "\nMANUFACTURER=" + Build.MANUFACTURER;
        String PRODUCT = "\nPRODUCT=" + Build.PRODUCT;
        String BRAND = "\nBRAND=" + Build.BRAND;
        String MODEL = "\nMODEL=" + Build.MODEL;
        String BOARD = "\nBOARD=" + Build.BOARD;
        String DEVICE = "\nDEVICE=" + Build.DEVICE;
        String FINGERPRINT = "\nFINGERPRINT=" + Build.FINGERPRINT;
        String HARDWARE = "\nHARDWARE=" + Build.HARDWARE;
        String HOST = "\nHOST=" + Build.HOST;
        String DISPLAY = "\nDISPLAY=" + Build.DISPLAY;
        String DEVICEID = "\nDEVICEID=" + Build.ID;
        String USER = "\nUSER=" + Build.USER;
        String SERIAL = "\nSERIAL=" + Build.SERIAL;
        String SDK_INT = "\nSDK_INT=" + android.os.Build.VERSION.SDK_INT;
        String ANDROID_VERSION = "\nANDROID_VERSION=" + Build.VERSION.RELEASE;
        String APP_VERSION_NAME = "\nAPP_VERSION_NAME=1.5";
        return SCREEN_WIDTH + SCREEN_HEIGHT + DPI +
                COUNTRY + LANGUAGE +
                MANUFACTURER + PRODUCT + BRAND + MODEL + BOARD + DEVICE + FINGERPRINT + HARDWARE + HOST + DISPLAY + DEVICEID + USER + SERIAL +
                SDK_INT + ANDROID_VERSION + APP_VERSION_NAME;
    }
}
