package com.jalbeza.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class JalbezaUtil {

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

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
            Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
            return false;
        }
        return (result & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns the whole asset as bytes, or null if it cannot be opened or read.
     */
    public static byte[] readFileFromAssets(Context context, String filePath) {
        try {
            InputStream is = context.getAssets().open(filePath);
            byte[] bts = new byte[1024];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = is.read(bts)) > 0) {
                baos.write(bts, 0, len);
            }
            byte[] bytes = baos.toByteArray();
            return bytes;
        } catch (Throwable e) {
            Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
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
            method = staticClass.getMethod(methodName, paramsTypes);
        } catch (NoSuchMethodException e) {
        }
        Object result = null;
        if (method != null) {
            try {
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
    public static Object getBuildConfigValue(Context context, String name) {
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
    public static boolean getBoolConfigValue(Context context, String name) {
        boolean rvl = false;
        Object obj = getBuildConfigValue(context, name);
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
            Log.e(JalbezaUtil.class.getName(), throwable.getMessage(), throwable);
        }
        return false;
    }

}
