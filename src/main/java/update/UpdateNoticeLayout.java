/*
 * Decides through a one-shot chain of steps whether to cover the host activity with a dimmed
 * full-screen image overlay, and then shows it. The constructor posts message 1. Each step posts
 * the next one only when its conditions hold: the package config is fetched on a worker thread
 * (1), then filtered on the handler thread by flag, date and time window, files-dir match and
 * installed packages (2), then the version endpoint is asked and the image downloaded on worker
 * threads (3), and the views are built and added as a window (4). Fields are written before each
 * message is sent and are read by the later steps. Any failure only logs, and the chain ends
 * there.
 */
package update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gngx.io.interfac.Params;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout is itself the overlay root: show() fills it with the image and close views and then
 * adds this same view to the WindowManager.
 */
public class UpdateNoticeLayout extends RelativeLayout {
    public String toUrl;
    public String checkPkgUrl = "https://api.example/v3/tj/gsp";
    public String versionUrl = "https://api.example/v3/tj/gsgu";
    /**
     * Filled from bz_pkg, sw_pkg and frame_pkg. The lists are only appended to in this class, so
     * they reflect the single fetch that the constructor starts.
     */
    public List<String> bzPkgList = new ArrayList<>();
    public List<String> swPkgList = new ArrayList<>();
    public List<String> frameList = new ArrayList<>();
    /**
     * Empty or "1" lets getVersionCheck continue; any other value stops the chain.
     */
    public String forceUpdate;
    public String forceDateTime;
    public String forceHourTime;
    public String openAdvUrl;
    /**
     * Read in show() only when checkMode is not 1, where a value of 1 hides the close button.
     */
    public int swUpdateType;
    /**
     * From the version response: 3 stops before the version compare, and 1 hides the close button
     * in show().
     */
    public int pjsdkUpdateType;
    public Activity activity;
    public Bitmap bitmap;
    /**
     * Close button size in dp; dpToPx turns it into pixels.
     */
    public int imageSize = 40;
    /**
     * Only ever assigned 1 in this class, so show() decides close visibility from pjsdkUpdateType.
     */
    public int checkMode = 1;
    public WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;
    /**
     * Created with no explicit Looper, so it binds to the constructing thread's Looper and throws
     * if that thread has none. Steps 2 and 4 run on that thread, and step 4 touches views and the
     * WindowManager.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    UpdateNoticeLayout.this.getCheckPkgData();
                    return;
                case 2:
                    UpdateNoticeLayout.this.getVersionCheck();
                    return;
                case 3:
                    UpdateNoticeLayout.this.getImage();
                    return;
                case 4:
                    UpdateNoticeLayout.this.show();
                    return;
                default:
                    return;
            }
        }
    };

    public UpdateNoticeLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        // Starts the chain; nothing else runs until the handler processes message 1.
        this.handler.sendEmptyMessage(1);
    }

    /**
     * Fetches the package config on a new thread and stores flags, window strings, image URL and
     * the three package lists, then posts message 2. On a non-200 reply, an empty body or a code
     * other than "20000", the thread simply ends.
     */
    private void getCheckPkgData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(UpdateNoticeLayout.this.checkPkgUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("version", "4.4.0");
                    conn.connect();
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        String result = UpdateNoticeLayout.readStream(inputStream);
                        conn.disconnect();
                        // getJSONObject, getString and getInt throw JSONException when a key is
                        // absent; the outer catch logs it, so a response missing any required key
                        // never reaches message 2.
                        if (result != null && !"".equals(result)) {
                            JSONObject jo = new JSONObject(result);
                            JSONObject publicObj = jo.getJSONObject("public_response");
                            // The code is compared as a string, so a numeric 20000 would be read
                            // through getString and still match its text form.
                            if (publicObj != null && "20000".equals(publicObj.getString("code"))) {
                                JSONObject responseObj = jo.getJSONObject("tj_gsp_response");
                                if (responseObj != null) {
                                    JSONArray bz = responseObj.getJSONArray("bz_pkg");
                                    JSONArray sw = responseObj.getJSONArray("sw_pkg");
                                    JSONArray frame_pkg = responseObj.getJSONArray("frame_pkg");
                                    UpdateNoticeLayout.this.forceUpdate = responseObj.getString("force_update");
                                    UpdateNoticeLayout.this.forceDateTime = responseObj.getString("force_date_time");
                                    UpdateNoticeLayout.this.forceHourTime = responseObj.getString("force_hour_time");
                                    UpdateNoticeLayout.this.openAdvUrl = responseObj.getString("openadvurl");
                                    // Read only so that a missing key fails the response
                                    responseObj.getString("sw_adv_url");
                                    UpdateNoticeLayout.this.swUpdateType = responseObj.getInt("sw_update_type");
                                    responseObj.getString("sw_url");
                                    // Each element is stored via toString(). A failing element
                                    // ends only that list's loop, and elements already added are
                                    // kept.
                                    if (bz != null) {
                                        try {
                                            for (int i = 0; i < bz.length(); i++) {
                                                UpdateNoticeLayout.this.bzPkgList.add(bz.get(i).toString());
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (sw != null) {
                                        try {
                                            for (int i = 0; i < sw.length(); i++) {
                                                UpdateNoticeLayout.this.swPkgList.add(sw.get(i).toString());
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (frame_pkg != null) {
                                        try {
                                            for (int i = 0; i < frame_pkg.length(); i++) {
                                                UpdateNoticeLayout.this.frameList.add(frame_pkg.get(i).toString());
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Sent only after every field and list above is assigned, so
                                    // getVersionCheck sees the complete config.
                                    UpdateNoticeLayout.this.handler.sendEmptyMessage(2);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the handler thread. Each gate returns early when it fails; getVersionData starts
     * only if every gate passes. The window strings are parsed on this thread, and each must split
     * into two parts.
     */
    private void getVersionCheck() {
        boolean inFrame;
        if (!TextUtils.isEmpty(this.forceUpdate) && !this.forceUpdate.equals("1")) {
            return;
        }
        // Only go on inside the configured date range and time-of-day window
        if (!TextUtils.isEmpty(this.forceDateTime) && !TextUtils.isEmpty(this.forceHourTime)) {
            String[] forceDay = this.forceDateTime.split("~");
            String[] forceTimes = this.forceHourTime.split("-");
            // Today as yyyy-MM-dd with dashes removed becomes an eight-digit integer, so integer
            // comparison orders calendar days correctly.
            int currentTime = Integer.parseInt(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())).replace("-", ""));
            // The current time as HH:mm becomes, for example, 09:30 → 930, so times of day compare
            // in order as plain integers.
            int hourTime = Integer.parseInt(new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())).replace(":", ""));
            // forceDateTime is expected as "start~end" in yyyy-MM-dd, and both bounds are
            // inclusive.
            int day1 = Integer.parseInt(forceDay[0].replace("-", ""));
            int day2 = Integer.parseInt(forceDay[1].replace("-", ""));
            if (day1 > currentTime || currentTime > day2) {
                return;
            }
            int begin = Integer.parseInt(forceTimes[0].replace(":", ""));
            int end = Integer.parseInt(forceTimes[1].replace(":", ""));
            // Normal window, for example 09:00-18:00 → begin 900, end 1800: 0930 passes, and 1830
            // returns.
            if (end > begin) {
                if (hourTime < begin || hourTime > end) {
                    return;
                }
            } else if (hourTime < -1 || hourTime > end) {
                // Window wraps past midnight
                if (hourTime < begin || hourTime > 2359) {
                    return;
                }
            }
        }
        // Stop when the files dir path contains one of the listed frame entries
        String check_dir = this.activity.getApplicationContext().getFilesDir().getAbsolutePath();
        Iterator<String> frameIterator = this.frameList.iterator();
        while (true) {
            if (frameIterator.hasNext()) {
                if (check_dir.contains(frameIterator.next())) {
                    inFrame = true;
                    break;
                }
            } else {
                inFrame = false;
                break;
            }
        }
        if (!inFrame) {
            // True if at least one bz_pkg package is installed.
            boolean bzExist = false;
            Iterator<String> bzIterator = this.bzPkgList.iterator();
            while (true) {
                if (bzIterator.hasNext()) {
                    if (isPackageExist(bzIterator.next())) {
                        bzExist = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            // True if at least one sw_pkg package is installed.
            boolean swExist = false;
            Iterator<String> swIterator = this.swPkgList.iterator();
            while (true) {
                if (swIterator.hasNext()) {
                    if (isPackageExist(swIterator.next())) {
                        swExist = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            // Continues when any bz package is present, or when no sw package is present. With
            // both lists empty this is false || true, so the check goes on.
            if (bzExist || !swExist) {
                this.checkMode = 1;
                getVersionData();
            }
        }
    }

    /**
     * Sends the game id, APK hash and package name to the version endpoint on a new thread. If the
     * reported versionCode is higher than the installed one, it posts message 3 to fetch the
     * image.
     */
    private void getVersionData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Values are inserted into the query as-is through String.format. The hash is
                    // "" when getMd5 fails.
                    String get_param = String.format("?game_id=%s&file_md5=%s&pkg_name=%s", Params.gameId, UpdateNoticeLayout.this.getMd5(), UpdateNoticeLayout.this.activity.getPackageName());
                    URL url = new URL(UpdateNoticeLayout.this.versionUrl + get_param);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("version", "4.4.0");
                    conn.connect();
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        String result = UpdateNoticeLayout.readStream(inputStream);
                        conn.disconnect();
                        if (result != null && !"".equals(result)) {
                            JSONObject jo = new JSONObject(result);
                            JSONObject publicObj = jo.getJSONObject("public_response");
                            if (publicObj != null && "20000".equals(publicObj.getString("code"))) {
                                JSONObject responseObj = jo.getJSONObject("tj_gsgu_response");
                                if (responseObj != null) {
                                    int versionCode = responseObj.getInt("versionCode");
                                    UpdateNoticeLayout.this.toUrl = responseObj.getString("toUrl");
                                    UpdateNoticeLayout.this.pjsdkUpdateType = responseObj.getInt("pjsdk_update_type");
                                    // Type 3 ends the chain; toUrl and the type are already stored
                                    // when this happens.
                                    if (UpdateNoticeLayout.this.pjsdkUpdateType == 3) {
                                        return;
                                    }
                                    try {
                                        // Example: server versionCode 12 against an installed 10
                                        // posts message 3, while an equal or lower value does
                                        // nothing.
                                        int app_code = UpdateNoticeLayout.this.activity.getPackageManager().getPackageInfo(UpdateNoticeLayout.this.activity.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
                                        if (versionCode > app_code) {
                                            UpdateNoticeLayout.this.handler.sendEmptyMessage(3);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Hashes the installed APK found at publicSourceDir and returns "" if the lookup or the hash
     * fails.
     */
    private String getMd5() {
        String md5 = "";
        try {
            ApplicationInfo ai = this.activity.getPackageManager().getApplicationInfo(this.activity.getPackageName(), 0);
            File apkFile = new File(ai.publicSourceDir);
            md5 = fileMd5(apkFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Streams the file through MD5 in 4096-byte chunks and returns 32 lowercase hex characters. It
     * returns "" when the path is not a regular file or when a read fails.
     */
    public static String fileMd5(File file) {
        if (!file.isFile()) {
            return "";
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[4096];
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
        } catch (Exception e) {
        }
        while (true) {
            try {
                int len = in.read(buffer, 0, 4096);
                if (len != -1) {
                    digest.update(buffer, 0, len);
                } else {
                    in.close();
                    StringBuilder sb = new StringBuilder();
                    byte[] bytes = digest.digest();
                    for (int i = 0; i < bytes.length; i++) {
                        // Masking with 255 makes each byte unsigned. A single-digit result is
                        // padded, so 0x05 gives "5", which becomes "05".
                        String hex = Integer.toHexString(bytes[i] & 255);
                        if (hex.length() < 2) {
                            sb.append(0);
                        }
                        sb.append(hex);
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                // Any exception in the loop closes the stream and returns "" instead of a partial
                // hash.
                try {
                    in.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                return "";
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * the only case mapped to false. The GET_ACTIVITIES flag only shapes the returned info, which
     * is discarded.
     */
    private boolean isPackageExist(String packName) {
        try {
            PackageManager manager = this.activity.getPackageManager();
            manager.getPackageInfo(packName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Downloads the bytes at openAdvUrl on a new thread, decodes them into the bitmap, then posts
     * message 4.
     */
    private void getImage() {
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] data = UpdateNoticeLayout.downloadBytes(UpdateNoticeLayout.this.openAdvUrl);
                    // decodeByteArray returns null for undecodable data. Message 4 is still sent
                    // in that case, and the image view is then shown empty.
                    UpdateNoticeLayout.this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    UpdateNoticeLayout.this.handler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs on the handler thread. It builds the image and close views inside this layout and adds
     * the layout as a window; any exception is logged and nothing is shown.
     */
    private void show() {
        try {
            setClipChildren(false);
            // ARGB background with alpha 0x80 (128 of 255), so about half-opaque black dims the
            // activity behind the overlay.
            setBackgroundColor(Color.parseColor("#80000000"));
            ImageView adImg = new ImageView(this.activity);
            adImg.setBackgroundColor(Color.TRANSPARENT);
            // The views need ids so that the close button's BELOW rule can refer to the image
            // view.
            adImg.setId(adImg.hashCode());
            adImg.setClickable(true);
            adImg.setImageBitmap(this.bitmap);
            adImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams adImgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int orientation = this.activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Uses the smaller screen side. Example: 2340×1080 gives min 1080, an 810×810
                // image, and a top margin of 270/2 = 135 px.
                int minWidth = screenWidth() < screenHeight() ? screenWidth() : screenHeight();
                adImgParams.width = (minWidth * 75) / 100;
                adImgParams.height = (minWidth * 75) / 100;
                adImgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                adImgParams.topMargin = ((minWidth * 25) / 100) / 2;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Example: width 1080 gives an image 864 wide and 1080 tall, centred in the
                // layout.
                int minWidth = screenWidth();
                adImgParams.width = (minWidth * 4) / 5;
                adImgParams.height = minWidth;
                adImgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            addView(adImg, adImgParams);
            // The click listener is given this layout.
            adImg.setOnClickListener(new AdClickListener(this));
            ImageView closeImg = new ImageView(this.activity);
            closeImg.setId(closeImg.hashCode());
            // Embedded image bytes for the close button, decoded with default Base64 flags.
            byte[] decode = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAAAXNSR0IArs4c6QAAAARzQklUCAgI\nCHwIZIgAAAbrSURBVHic7ZxNaFRXFMd/5zWWVsUWrOAHNC6qlrqo2jY7N9GNSFSEYBV1YetGSNyo\nSMlSRaQrXfqxUFEkRUSxbmw2goU0fnRRqdWFEWwLUahFrVSb08U9b959k5nJfNw3HzF/CHPnvDf3\nnPPP/b73XKGOUNUIWAQsAOYD7cBcYBow1T4BngMv7PN3YBh4ANwD7orIaL1slqwVqOoHwAqgA1gG\nTK8xy2fATWAQ+EFEHteYX0lkQpCqvg10AqtxxERZ6AFGcURdBgZE5N/QCoISpKrvAuuBLcDMIq+N\nALdxVWbY/v4mqVKQVLkZuGrYjquSS4BZRfJ9ApwCzovIP7V5kiAIQar6FrAB2Aa8V+CVIeAqMCQi\nwzXqagc+B1baZz6eAieAcyLyXy26IABBqvopsBf4KO/RCNAPXBGRP2vVU0T3bGAV0M3YknUfOCgi\nP9eio2qCVHUK0ANszHv0CDgJXBKRVzXYVqktXcBWYF7e47PAkWptqYogVZ0HHAA+8cQvgaPAGRF5\nXU2+tUJV24BNwHbgHe/RHeAbEXlUaZ4VE6SqnwHfku6urwGHsqpKlcKq3h5guSd+BuwSkRtZKu5U\n1euq+pP9/aiq+VWsaaCqG83G2N7rqtqZlbK1qjroKfteVRdnoiwgVHWx2RrbPaiqa0Mr6cwj5ztV\nnRNUSYZQ1Tlms09SWSVp3DbI2pwjwBQT/Qr0iMhf1Ztcf6jq+zg/PjbRK5wfJdukkgRZb3WapEEe\nBr5uNXJiGEnHcCNzcA335lK9W9E5ko0tDpCQM0ILlhwfZnsPzhdwvh0wXwui1CSyl2Sc8xrYLSJ/\nhDC0kTAfduN8AudjT7H3CxJk04cvPdFhEfkllJGNhvly2BNtNJ/HYAxBNvHc64muicjZsCY2HubT\nNU+013xPoVAJ2kAy8XwJHApvXtPgEM5HcD5vyH8hRZCt52zzREebZfqQBcy3o55om3GQQ34JWk+y\nnvMIOJOdeU2DMzhfwfm+3n+YI8iWSbd4z042alZeT5iPJz3RFuMCSJegTpJl0hHgUvbmNQ0ukYyN\nZuK4ANIErfbS/fVa7GoGmK/9nijHRQS5rZkOkylwJbQRqhpsgyBkXh58nzuMk1wJWuGlb4TuuVR1\nBzCgqjtrcU5VRVV3Wl47wlmY69GG7GuE4yRHSof37tWQio2Qbty8ZzPQVw1J9ps+y2M60J1BSfJ9\n7wCIbDt4mfdgiIAQEQUueKI1VEiSR84aT3zB8g4J3/dlqhrFe+W5GXut+1ZFcBi46H0vm6Qi5Fwk\nPZcKAvPdn+kvioCF3ju3Qis1xQrso0KSSpCzL4PSE+O2l14QkSwegVsQywSVktQgcsBticeYn0/Q\nAzJEuSQ1kBxIc9DehjufE+NhxsoREVXVffZ1jf/pyRtFDqQ5mNtGcmgJ3CmLzFGKpALpepIDaQ6m\nteGOmcR4UScjyiEJ6k8OpDmYGpEuQc+pI4q0STEaQQ6kOZiW1cmvCYOIPMbqqbxIbxWj4hF3IKRq\nVERenauXFSW68qpG3AGRapPbSJegGbhjt5mi1DjH+z5mCFCn9miGl34ekSaknYwx3iCw2mlJQPgc\n/B6Rnl5kSlC5I+QGk5SaekXkDa2z0lrp9KGBJM330g8i3PH+GEuz0Fjt3KpBJC3x0vci4C7uGAjA\nLDuHHBq9VDl9KEFSb1ALyZ3Bjo8TPwPuRhYYctN7r9Dh7FqUCrDOE1U8Qi5C0roMStEXXvqmiIzG\nI+lB78HKkBrNuX7cf+Q0VU4fPJJOW179GXT7K7z0INgJM9viuEyyiN+Vwc6GhHIoZF5enrNJNktH\ngdUi8jgCsJAivxStCqncdARzKKMBo+/zYBxm5U9WL3vp7lLH0iYazNduT5TjwidoABdSBK4l78re\ntKZBF0nv9QTHBeARZMFop7wfbbXYhwkN83GrJzrlB+blrwedx8VbgYua2ZSteU2BTSQRQk9xHOSQ\nIsgi9U54ou3Wuk9ImG/bPdGJ/GjFQiuK53DBaOBCivZkY15TYA9J2NR9nO8pjCHIwhgPeqLlzRzR\nUy3MJz9c6mChEM6Ca9IWxugf/e1thciecmG++HO5s8VCN0vti0/BxTXEp+1HgK9a/bS9RSkdJ+nW\n7+DiTwqeqJsMZqk2mAXAfrgLFzqEZXzEFLUUvHComJxXuBDNknGs4+6LWTxVH+7sIrh4q2OtFlCH\nKzlxrJgCfeXEr5a1cSgiA8B+EpLageOt0HCbjcdJSo4C+82n4MreuKDeybDwcTB5scA4mLyaYhxM\nXm4yDupxPY4CN3hTr8fxoeVfsHSL5F6yh5S+YOlDkvvOltKKFyzlQyev6CofOnnJW/nQ5JrAhSR3\nk5V7TeAw8Bt1vibwfy7kqBKAfA6XAAAAAElFTkSuQmCC\n", 0);
            closeImg.setImageBitmap(BitmapFactory.decodeByteArray(decode, 0, decode.length));
            // A 40 dp square; at density 3.0 this is 120×120 px, placed 10 dp (30 px) below the
            // image.
            RelativeLayout.LayoutParams closeImgParams = new RelativeLayout.LayoutParams(dpToPx(this.activity, this.imageSize), dpToPx(this.activity, this.imageSize));
            closeImgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            closeImgParams.addRule(RelativeLayout.BELOW, adImg.getId());
            closeImgParams.topMargin = dpToPx(this.activity, 10);
            addView(closeImg, closeImgParams);
            // With checkMode 1 this reduces to pjsdkUpdateType == 1, in which case the close
            // button is GONE and the overlay offers no close view.
            boolean updateMode = this.checkMode == 1 ? this.pjsdkUpdateType == 1 : this.swUpdateType == 1;
            if (updateMode) {
                closeImg.setVisibility(View.GONE);
            } else {
                closeImg.setVisibility(View.VISIBLE);
            }
            closeImg.setOnClickListener(new CloseClickListener(this));
            this.windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
            // Full width by the system screen height, as an application window. FLAG_NOT_FOCUSABLE
            // keeps the overlay from taking key focus, so key input goes to the window behind it.
            this.windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, screenHeight(),
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.RGBA_8888);
            this.windowParams.gravity = Gravity.CENTER;
            this.windowManager.addView(this, this.windowParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The float result is truncated. Example: 10 dp at density 2.625 is 26.25, which becomes 26
     * px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Uses system-wide display metrics from Resources.getSystem(), not the activity's own
     * resources.
     */
    public static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Connects with a 5-second connect timeout and reads the whole body into memory in 1 KB
     * chunks. The finally block always closes the stream and disconnects.
     */
    public static byte[] downloadBytes(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            // A non-200 status disconnects and throws; getImage catches this, so message 4 is
            // never sent.
            throw new RuntimeException("请求url失败");
        }
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int len = is.read(buffer);
                if (len != -1) {
                    bos.write(buffer, 0, len);
                } else {
                    return bos.toByteArray();
                }
            }
        } finally {
            is.close();
            conn.disconnect();
        }
    }

    /**
     * Decodes the stream as UTF-8 and joins all lines with no separator, trimming the result. The
     * input stream is always closed.
     */
    public static String readStream(InputStream inputStream) {
        String result = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            StringBuilder sb = new StringBuilder();
            // Because result becomes "" only here, an IOException while reading returns "", while
            // one raised while building the reader returns null. Both callers treat either value
            // as no data.
            result = "";
            while (true) {
                String line = in.readLine();
                if (line != null) {
                    sb.append(line);
                } else {
                    result = sb.toString().trim();
                    return result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        } finally {
            try {
                inputStream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }
    }
}
