/*
 * Robolectric tests for WebViewActivity and WebLinkMethod. Each test starts a page from a plain
 * host Activity through openHtml and takes the started intent back from the host's shadow. It then
 * drives the built page through its WebViewClient, a key event or its close button. The tests
 * cover the close callback, the back key, links that open an app or the store depending on which
 * packages are installed, and a tapped URLSpan in a TextView that launches WebViewActivity.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private Activity game;

    @Before
    public void setUp() {
        // The resumed host is the context that starts every page, and its package manager is the
        // one that install() fills.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ActivityController<WebViewActivity> open(String url) {
        WebViewActivity.openHtml(game, url);
        // getNextStartedActivity takes the intent that openHtml has just started, so this only
        // works right after that call; otherwise there is no intent to build from.
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private static boolean overrideUrl(WebViewActivity page, String url) {
        WebView webView = page.findViewById(R.id.webview);
        // Asks the page's own WebViewClient without loading anything: true means the page handled
        // the URL itself, false means the WebView would load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Robolectric's package manager starts without these packages, so a package counts as
        // installed only after this call.
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    // 8. the page, its close button and the callback
    @Test
    public void openHtmlShowsThePageAndTellsTheCallbackWhenItCloses() {
        List<Object> closed = new ArrayList<>();
        WebViewActivity.openHtml(game, "https://example.com/a", (ValueCallback) closed::add);
        ActivityController<WebViewActivity> page =
                Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        WebView webView = page.get().findViewById(R.id.webview);
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());

        page.get().findViewById(R.id.close).performClick();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        // A second page opened without a callback and then destroyed must not call the first
        // page's callback again, so the list still holds one entry, the first URL.
        open("https://example.com/b").pause().stop().destroy();
        assertEquals(1, closed.size());
        assertEquals("https://example.com/a", closed.get(0));
    }

    @Test
    public void backKeyClosesAPageWithoutHistory() {
        WebViewActivity page = open("https://example.com/a").get();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aYeehaLinkOpensTheInstalledApp() {
        WebViewActivity page = open("https://example.com/a").get();
        // While the package is missing the client returns false and the WebView loads the link
        // itself.
        assertTrue("not installed: the page loads it", !overrideUrl(page, "yeeha://?game=1"));
        install("com.yeehagames.yeeha");
        assertTrue(overrideUrl(page, "yeeha://?game=1"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("yeeha://?game=1", started.getDataString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aStoreLinkOfAnAppNotInstalledOrWithoutLauncherOpensTheStore() {
        // With the store package present, the started intent is addressed to it, as checked below.
        install("com.android.vending");
        WebViewActivity page = open("https://example.com/a").get();
        assertTrue(overrideUrl(page, "market://details?id=com.example.other"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("market://details?id=com.example.other", started.getDataString());
        assertEquals("com.android.vending", started.getPackage());

        // The package is now installed but has no launcher activity, so the store link is again
        // handled by starting the store intent.
        install("com.example.other");
        assertTrue(overrideUrl(page, "market://details?id=com.example.other"));
        assertEquals("market://details?id=com.example.other", shadowOf(page).getNextStartedActivity().getDataString());
    }

    // 9. links in a TextView
    @Test
    public void aTappedLinkOpensInWebViewActivity() {
        TextView text = new TextView(game);
        SpannableString link = new SpannableString("help page");
        link.setSpan(new URLSpan("https://example.com/help"), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(link);
        text.setMovementMethod(WebLinkMethod.getInstance(game));
        // Measuring and laying out the TextView gives it a text layout, so the touch position can
        // be mapped to a character offset; without this the tap finds no link.
        text.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, 500, 100);

        // An up event at (2, 2) falls on the first character of the span, which is where the
        // movement method looks for a link.
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The link's URL travels to the page in the "Url" extra.
        assertEquals("https://example.com/help", started.getStringExtra("Url"));
    }
}
