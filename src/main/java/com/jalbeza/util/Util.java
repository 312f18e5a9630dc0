/*
 * Stateless static helpers used across the app: screen metrics and dp conversion, intents for mail
 * and the store, reflection calls, asset and file reading, snackbars and permission requests.
 * Several build on each other. invokeStaticBooleanMethod and the String form of invokeStaticMethod
 * go through the Class form, getBoolConfigValue and goPaidVersion go through getBuildConfigValue,
 * getTextFromAssetsFile goes through readFileFromAssets, and isMp3File and isZipFile go through
 * readHead. Most methods log failures and return null or false instead of throwing;
 * invokeDeclaredMethod is the exception.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import com.jalbeza.bible.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URI;

public class Util {

    /**
     * The width in pixels from the resources' current display metrics, so it follows the
     * configuration those resources were loaded for.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * The height in pixels, read the same way as the width.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * The dp-to-pixel scale factor that dip2px and convertDp2Px multiply by.
     */
    public static float getScreenDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10dp gives 27.5 + 0.5 = 28.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = getScreenDensity(context);
        return (int) (dpValue * scale + 0.5);
    }

    /**
     * Opens a mail app through a mailto URI with ACTION_SENDTO. The recipient, subject and body
     * are each encoded separately before they are joined.
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        StringBuilder uri = new StringBuilder("mailto:" + Uri.encode(to));
        // The body is added only when there is a subject, because it is joined with "&" after
        // "?subject=". Each part is percent-encoded by Uri.encode.
        if (subject != null) {
            uri.append("?subject=").append(Uri.encode(subject));
            if (body != null) {
                uri.append("&body=").append(Uri.encode(body));
            }
        }
        String uriString = uri.toString();
        // Throws when no app handles mailto; the error is logged and nothing else happens.
        try {
            context.startActivity(new Intent(
                    Intent.ACTION_SENDTO, Uri.parse(uriString)));
        } catch (Throwable e) {
            Log.e(uriString, e.getMessage(), e);
        }
    }

    /**
     * Reads the debuggable flag of the installed package. Returns false when the name is blank or
     * the package cannot be found.
     */
    public static boolean isAppDebug(Context context) {
        String pkgName = context.getPackageName();
        if (pkgName == null || pkgName.trim().isEmpty()) {
            return false;
        }
        int result = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    pkgName, 0);
            result = info.flags;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Util.class.getName(), e.getMessage(), e);
            return false;
        }
        // Only the debuggable bit of the application flags decides the result.
        return (result & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns the whole asset as bytes, or null if it cannot be opened or read.
     */
    public static byte[] readFileFromAssets(Context context, String filePath) {
        // try-with-resources closes the stream on every path. The asset is copied in 1 KiB reads
        // until read returns no more bytes, so an empty asset gives an empty array rather than
        // null.
        try (InputStream is = context.getAssets().open(filePath)) {
            byte[] bts = new byte[1024];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = is.read(bts)) > 0) {
                baos.write(bts, 0, len);
            }
            return baos.toByteArray();
        } catch (Throwable e) {
            Log.e(Util.class.getName(), e.getMessage(), e);
        }
        return null;
    }

    /**
     * The class needs an accessible no-argument constructor. Any failure is logged and gives null.
     */
    public static Object createNewObject(String classFullName) {
        try {
            Class<?> clz = Class.forName(classFullName);
            return clz.newInstance();
        } catch (Throwable e) {
            Log.e("utilkit", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Resolves the class by its full name and delegates to the Class overload; an unknown class is
     * logged and gives null.
     */
    public static Object invokeStaticMethod(String methodName, String staticClass,
                                                Class<?>[] paramsTypes, Object[] params) {
        try {
            Class<?> clz = Class.forName(staticClass);
            return invokeStaticMethod(methodName, clz, paramsTypes, params);
        } catch (Throwable e) {
            Log.e("utilkit", e.getMessage(), e);
        }
        return null;
    }

    /**
     * getMethod finds only public methods and needs exactly matching parameter types. A null
     * result means a void method, a missing method or a failed call, and callers cannot tell these
     * apart.
     */
    public static Object invokeStaticMethod(String methodName, Class<?> staticClass,
                                                Class<?>[] paramsTypes, Object[] params) {
        Method method = null;
        try {
            // A missing method is passed over without logging, so only failures of the call itself
            // reach the log.
            method = staticClass.getMethod(methodName, paramsTypes);
        } catch (NoSuchMethodException e) {
        }
        Object result = null;
        if (method != null) {
            try {
                // The null receiver makes this a static call; naming an instance method makes the
                // call fail, and the failure is logged.
                result = method.invoke(null, params);
            } catch (Throwable e) {
                Log.e("utilkit", e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * A null result maps to false. A non-Boolean result makes the cast throw ClassCastException.
     */
    public static boolean invokeStaticBooleanMethod(String methodName, Class<?> staticClass,
                                                    Class<?>[] paramsTypes, Object[] params) {
        boolean rvl = false;
        Object result = invokeStaticMethod(methodName, staticClass, paramsTypes, params);
        if (result != null) rvl = (boolean) result;
        return rvl;
    }

    /**
     * Looks up a public static field of BuildConfig by name. Any lookup failure gives null without
     * logging.
     */
    public static Object getBuildConfigValue(String name) {
        Object rvl = null;
        try {
            rvl = BuildConfig.class.getField(name).get(null);
        } catch (Throwable e) {
        }
        return rvl;
    }

    /**
     * A missing field reads as false; a non-boolean field makes the cast throw.
     */
    public static boolean getBoolConfigValue(String name) {
        boolean rvl = false;
        Object obj = getBuildConfigValue(name);
        if (obj != null) rvl = (boolean)obj;
        return rvl;
    }

    /**
     * Any installer other than "com.android.vending", including null, gives false.
     */
    public static boolean isInstallFromGooglePlay(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String installer = packageManager.getInstallerPackageName(context.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Throwable throwable) {
            Log.e(Util.class.getName(), throwable.getMessage(), throwable);
        }
        return false;
    }


    /**
     * Unlike dip2px, there is no rounding: 10dp at density 2.75 gives 27.5.
     */
    public static float convertDp2Px(Context context, float dp) {
        return dp * getScreenDensity(context);
    }

    /**
     * Calls a method declared by the object's own class, whatever its visibility. Unlike
     * invokeStaticMethod, failures are thrown to the caller.
     */
    public static Object invokeDeclaredMethod(Object object, String methodName, Class<?>[] paramsTypes,
                                              Object[] params) throws Exception {
        Method method = object.getClass().getDeclaredMethod(methodName, paramsTypes);
        // setAccessible allows private and protected methods to be called. An exception thrown
        // inside the method reaches the caller wrapped in InvocationTargetException.
        method.setAccessible(true);
        return method.invoke(object, params);
    }

    public static View getActivityRootView(Activity activity) {
        // The content frame that holds the activity's layout; snackOnUiThread uses it as the
        // anchor when no view is given.
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Walks the chain of base contexts until an Activity appears. A context that wraps no Activity
     * ends the loop and gives null.
     */
    public static Activity getActivityFromContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getActivityFromView(View view) {
        return getActivityFromContext(view.getContext());
    }

    /**
     * Shows the message over view, or over the activity's root view when view is null. Errors are
     * shown in red. Nothing happens without an activity or a message.
     */
    public static void snackOnUiThread(Activity activity, View view, String message, boolean isError, int duration) {
        if (activity == null || message == null) {
            return;
        }
        // The Snackbar is built and shown inside runOnUiThread, so callers such as network
        // callbacks can use this method from any thread.
        activity.runOnUiThread(() -> {
            Snackbar snackbar = Snackbar.make(view != null ? view : getActivityRootView(activity), message, duration);
            if (isError) {
                snackbar.setTextColor(0xFFFF8A80);
            }
            snackbar.show();
        });
    }

    /**
     * Asks for the permission from API level minSdk on, when it is not granted yet.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode, int minSdk) {
        // The answer arrives in the activity's onRequestPermissionsResult with requestCode. Below
        // minSdk, or when the permission is already granted, nothing is asked and no callback
        // comes.
        if (activity != null && android.os.Build.VERSION.SDK_INT >= minSdk
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Shares one attachment through a chooser titled by the subject. The audio/mpeg type limits
     * the choice to apps that accept that type, and the read grant lets the chosen app open the
     * attachment Uri. The recipient is optional, and a failure to start the chooser is logged.
     */
    public static void sendEmailWithAttachments(Context context, String to, String subject, String body, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/mpeg");
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(Intent.createChooser(intent, subject));
        } catch (Throwable e) {
            Log.e(Util.class.getName(), e.getMessage(), e);
        }
    }

    /**
     * Opens the store page of the paid version named by PAID_APPLICATION_ID, or of this app.
     */
    public static void goPaidVersion(Activity activity) {
        // When BuildConfig has no PAID_APPLICATION_ID field, the page of this app's own package is
        // opened.
        Object paidId = getBuildConfigValue("PAID_APPLICATION_ID");
        String id = paidId != null ? paidId.toString() : activity.getPackageName();
        try {
            // The store app's URI scheme is tried first; when starting it throws, the store's web
            // page for the same id is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (Throwable e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /**
     * Decodes the asset with the named charset. A missing asset or an unknown charset gives null,
     * and the charset case is logged with the path.
     */
    public static String getTextFromAssetsFile(Context context, String path, String charset) {
        byte[] bytes = readFileFromAssets(context, path);
        try {
            return bytes == null ? null : new String(bytes, charset);
        } catch (Throwable e) {
            Log.e(Util.class.getName(), path, e);
        }
        return null;
    }

    /**
     * A string resource looked up by its name; null when there is none.
     */
    public static String getStringByIdName(Context context, String name) {
        // getPackageName gives the application id, which can differ from the package of the R
        // class, so the second lookup covers that case. An id of 0 means the name was not found.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "string", com.jalbeza.bible.R.class.getPackage().getName());
        }
        return id == 0 ? null : context.getString(id);
    }

    /**
     * Any parse failure gives null. A string without a scheme and authority, such as a/b, also has
     * no host and gives null.
     */
    public static String getHostFromUrl(String url) {
        try {
            return new URI(url).getHost();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The folder for forum audio and avatar files, made when missing.
     */
    public static File getForumCacheFilePath(Context context) {
        File dir = new File(context.getCacheDir(), "forum");
        // Returns null when the folder is missing and cannot be made, so callers must check the
        // result before using it.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * The (?s) flag lets the match span line breaks. A tag needs a letter after the '<' and an
     * optional '/', then a closing '>': 'x<br/>y' matches, but '3 < 4 > 2' does not, because '4'
     * is not a letter.
     */
    public static boolean containsHtmlTag(String text) {
        return text != null && text.matches("(?s).*<\\s*/?\\s*[a-zA-Z][^>]*>.*");
    }

    /**
     * An mp3 starts with an ID3 tag or an MPEG frame sync.
     */
    public static boolean isMp3File(String filePath, String fileName) {
        // Only three bytes are read. For the frame sync, the first byte must be all ones and the
        // top three bits of the second byte must be set.
        byte[] head = readHead(new File(filePath, fileName), 3);
        return head != null && ((head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0));
    }

    /**
     * Checks for the four-byte local file header signature that starts a zip archive.
     */
    public static boolean isZipFile(String filePath, String fileName) {
        byte[] head = readHead(new File(filePath, fileName), 4);
        return head != null && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
    }

    /**
     * readFully throws when the file is shorter than length, so short, missing and unreadable
     * files all give null, and the header checks then answer false.
     */
    private static byte[] readHead(File file, int length) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[length];
            raf.readFully(head);
            return head;
        } catch (Throwable e) {
            return null;
        }
    }

}
