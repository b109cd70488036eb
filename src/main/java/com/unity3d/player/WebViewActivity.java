/*
 * A full-screen activity that loads the "Url" extra into a WebView with JavaScript and DOM storage
 * enabled, and provides a close button and back-key history. Links with one particular app scheme,
 * or links to store detail pages, are intercepted. An installed, launchable target app is started;
 * otherwise the store page opens; in both cases this activity finishes. openHtml with a callback
 * stores it in a static field, and onDestroy gives it the originally requested URL once.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebViewActivity extends Activity {

    private static String TAG = "Unity";

    private final static int FILE_CHOOSER_RESULT_CODE = 1;

    private TextView tvTitle;

    private WebView webview;
    private Activity activity;
    /**
     * Static so it survives until the new activity is destroyed. A second callback-taking openHtml
     * call before then replaces the first callback.
     */
    private static ValueCallback onComplete;

    public static void openHtml(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("Url", url);
        activity.startActivity(intent);
    }

    public static void openHtml(Activity activity, String url, ValueCallback callback) {
        onComplete = callback;
        openHtml(activity, url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature must run before setContentView; the platform rejects it after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        String url = intent.getStringExtra("Url");

        setContentView(R.layout.activity_solnevik_web_view);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle = findViewById(R.id.tv_title);

        webview = findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.w(TAG, "onPageFinished: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.w(TAG, "shouldOverrideUrlLoading: " + url);
                // The custom-scheme link is launched only when the matching package is installed.
                // Otherwise the URL goes through the branches below and ends in the default
                // handling.
                if (url.startsWith("yeeha://?") && isClientValid(activity, "com.yeehagames.yeeha")) {
                    //启动yeeha
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else if (url.startsWith("market://details?id=") || url.startsWith("https://play.google.com/store/apps/details?id=")) {
                    String packageName = null;
                    for (String s : url.split("=|&")) {
                        if (isClientValid(activity, s) && activity.getPackageManager().getLaunchIntentForPackage(s) != null) {
                            //启动
                            packageName = s;
                            break;
                        }
                    }
                    if (TextUtils.isEmpty(packageName)) {
                        //下载app store
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The store app is targeted only when installed; otherwise any app able to
                        // handle the URL may open it.
                        if (isClientValid(activity, "com.android.vending")) {
                            intent.setPackage("com.android.vending");
                        }
                        startActivity(intent);
                        finish();
                    } else {
                        //启动
                        Intent appIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                        // For this one package, a fixed deep link is attached to its launch
                        // intent.
                        if (packageName.equals("com.yeehagames.yeeha")) {
                            appIntent.setData(Uri.parse("yeeha://app_launch/deeplink?link=yeeha%3A%2F%2Fgame_detail_dark_page%3Fid%3D8"));
                        }
                        startActivity(appIntent);
                        finish();
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                // Reached only after the custom-scheme branch, telling the WebView that the URL
                // was handled.
                return true;
            }
        });

        webview.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
        if (onComplete != null) {
            // The field is cleared before the call, so the callback runs only once. It receives
            // the originally requested URL, not the last page shown.
            ValueCallback callback = onComplete;
            onComplete = null;
            callback.onReceiveValue(getIntent().getStringExtra("Url"));
        }
    }

    /**
     * 判断客户端是否存在
     */
    public static boolean isClientValid(Activity context, String packageName) {
        PackageInfo packageInfo = null;

        try {
            // Presence is tested with getPackageInfo: NameNotFoundException leaves packageInfo
            // null, so the method returns false.
            packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName,
                            PackageManager.GET_SIGNATURES);

        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo != null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first walks the WebView history; once no history is left, it closes the
                // activity.
                if (webview.canGoBack()) {
                    webview.goBack();
                    return true;
                } else {
                    finish();
                }
                break;
        }
        return false;
    }
}
