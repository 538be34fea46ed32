/*
 * Static helpers used across the app. They cover string, JSON and date parsing that fall back to
 * empty values instead of throwing, image resizing and circular cropping, and package, network,
 * phone and account lookups. They also check whether the app is in the foreground and update the
 * launcher badge. No state is kept between calls; DEBUG_TAG only labels logged failures.
 */
package com.mibevo.camandchat.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 공통 유틸
 */
public final class Util {
    private static final String DEBUG_TAG = "##Util";

    private Util() {
    }

    // null 은 "", 앞뒤 공백 제거
    public static String trim(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    // {"Result":{...}} 에서 Result.key 값 (없으면 "")
    public static String jsonParser(String json, String result, String key) {
        // Example: {"Result":{"code":1}} with "Result" and "code" gives "1", since non-string
        // values go through toString. A missing key (null) and a JSON null (JSONObject.NULL) both
        // become "". Malformed JSON or a missing result object throws inside the try and is
        // logged.
        try {
            Object value = new JSONObject(json).getJSONObject(result).opt(key);
            return value == null || value == JSONObject.NULL ? "" : value.toString();
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "jsonParser : " + e);
            return "";
        }
    }

    // {"Result":{"result":[...]}} 의 배열 (없으면 빈 배열)
    public static JSONArray jsonArrayParser(String json, String result, String key) {
        try {
            // optJSONArray returns null both for a missing key and for a non-array value, so
            // either case, like any parse failure, gives a new empty array.
            JSONArray array = new JSONObject(json).getJSONObject(result).optJSONArray(key);
            return array == null ? new JSONArray() : array;
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "jsonArrayParser : " + e);
            return new JSONArray();
        }
    }

    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
    }

    // 요일 (일~토)
    public static String getDateDay(String date, String pattern) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat(pattern, Locale.KOREA).parse(date));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
            // seven-character string; a Monday (2) picks substring(1, 2). An unparsable date
            // returns "".
            return "일월화수목금토".substring(cal.get(Calendar.DAY_OF_WEEK) - 1, cal.get(Calendar.DAY_OF_WEEK));
        } catch (Exception e) {
            return "";
        }
    }

    // 구분자를 정규식이 아닌 문자 그대로 자른다
    public static String[] split(String value, String delimiter) {
        List<String> list = new ArrayList<>();
        int start = 0;
        int index;
        // Unlike String.split, empty pieces are kept, trailing ones included: split("a||b|", "|")
        // gives ["a", "", "b", ""]. A value without the delimiter returns one element.
        while ((index = value.indexOf(delimiter, start)) >= 0) {
            list.add(value.substring(start, index));
            start = index + delimiter.length();
        }
        list.add(value.substring(start));
        return list.toArray(new String[0]);
    }

    // 금지어 ('|' 구분) 를 * 로 바꾼다
    public static String filterText(String filterList, String text) {
        if (text == null) return "";
        // Words are replaced in list order across the whole text, and empty entries are skipped.
        // The zero-filled char array gives one '*' per character, so "bad|x" turns "bad box" into
        // "*** bo*".
        for (String word : split(filterList, "|")) {
            if (word.length() > 0) {
                text = text.replace(word, new String(new char[word.length()]).replace('\0', '*'));
            }
        }
        return text;
    }

    // 바이트 길이로 자른다 (한글 2바이트)
    public static String subStringBytes(String value, int maxBytes) {
        Charset charset = Charset.forName("EUC-KR");
        int bytes = 0;
        for (int i = 0; i < value.length(); i++) {
            // Adds each char's EUC-KR length, so ASCII counts one and Hangul two. With maxBytes 4,
            // "가나다" totals 2, 4, then 6 at index 2, giving "가나.."; the ".." suffix is not counted
            // against the limit.
            bytes += String.valueOf(value.charAt(i)).getBytes(charset).length;
            if (bytes > maxBytes) {
                return value.substring(0, i) + "..";
            }
        }
        return value;
    }

    // 비율을 유지한 크기 ("h": 넓이 target 의 높이, "w": 높이 target 의 넓이)
    public static int getResize(String type, int target, int width, int height) {
        // Integer arithmetic truncates: "h" with target 300 and a 600 x 400 source gives 300 * 400
        // / 600 = 200. Any other type uses the second formula, and its divisor must not be zero.
        return "h".equals(type) ? target * height / width : target * width / height;
    }

    public static String getExtension(String fileName) {
        return MimeTypeMap.getFileExtensionFromUrl(fileName);
    }

    public static void createDir(String name) {
        new File(Environment.getExternalStorageDirectory(), name).mkdirs();
    }

    // 긴 변이 maxSize 가 되도록 줄여서 JPEG 로 저장
    public static void resizeImageSave(Context context, Uri uri, int maxSize, String fileName) {
        // Both streams close on every path. The output file is opened before decoding, so after a
        // failure, which is only logged, it may be left empty.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(fileName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Capped at 1 so images are never enlarged: 4000 x 3000 with maxSize 1280 gives 0.32
            // and 1280 x 960. Math.max keeps each side at least 1 pixel. An undecodable stream
            // gives a null bitmap, and the exception this causes is caught below.
            float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "resizeImageSave : " + e);
        }
    }

    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        // Takes the top-left square of side min(width, height), not the centre: a 300 x 200 bitmap
        // yields its left 200 x 200 region.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps bitmap pixels only where the circle was just painted, leaving the rest
        // transparent, so the circle must be drawn before this mode is set.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, size, size), new Rect(0, 0, size, size), paint);
        return output;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // The empty fallback spares callers null checks: versionCode reads 0, and the null
            // versionName becomes "" through trim.
            return new PackageInfo();
        }
    }

    public static String getVersionCode(Context context) {
        return "" + packageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return trim(packageInfo(context).versionName);
    }

    // 네트워크 타입 (-1: 연결없음)
    public static int netCheck(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Returns a ConnectivityManager TYPE_ constant, such as TYPE_MOBILE (0) or TYPE_WIFI (1),
        // or -1 when no network is active and connected.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static String getTelNum(Context context) {
        try {
            // Any exception, such as a SecurityException without phone permission, gives ""; a
            // null number also becomes "" through trim.
            return trim(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getEmail(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (account.name.contains("@")) return account.name;
            }
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "getEmail : " + e);
        }
        return "";
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // 가장 위 액티비티의 클래스 이름 (없으면 "")
    public static String getTopActivity(Context context, String packageName) {
        // getAppTasks lists only this app's own tasks. The first task whose top activity belongs
        // to packageName wins, and tasks without a top activity are skipped.
        for (ActivityManager.AppTask task : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info.topActivity != null && packageName.equals(info.topActivity.getPackageName())) {
                return info.topActivity.getClassName();
            }
        }
        return "";
    }

    public static boolean isForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly like the package is checked, and it must be
                // IMPORTANCE_FOREGROUND, so a visible but not foreground state counts as
                // background. A null list or no match gives false.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean isAppIsInBackground(Context context) {
        return !isForeground(context);
    }

    // 런처 아이콘 배지 (배지를 지원하는 런처에 알린다)
    public static void updateIconBadge(Context context, int count) {
        // The component class is built as the package name plus ".MainActivity"; launchers that do
        // not listen for this action ignore the broadcast.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", context.getPackageName() + ".MainActivity");
        context.sendBroadcast(intent);
    }
}
