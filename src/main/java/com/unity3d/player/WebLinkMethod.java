/*
 * A TextView movement method that opens a tapped URLSpan in WebViewActivity instead of using the
 * default link action. It selects the link's text while the finger is down and clears the
 * selection on touches outside any link.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

class WebLinkMethod extends LinkMovementMethod {

    private Context context;

    /**
     * A lazily created single instance: the context from the first getInstance call is kept and
     * used for every later link launch.
     */
    private static WebLinkMethod instance;

    private WebLinkMethod(Context context) {
        this.context = context;
    }

    public static MovementMethod getInstance(Context context) {
        if (instance == null) instance = new WebLinkMethod(context);
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable spannable, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Converts the touch point to text coordinates by removing padding and adding scroll,
            // then maps it to a line and a character offset.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width query at off returns the spans covering that character; only the first
            // one is used.
            URLSpan[] link = spannable.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("Url", link[0].getURL());
                    context.startActivity(intent);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(spannable,
                            spannable.getSpanStart(link[0]),
                            spannable.getSpanEnd(link[0]));
                }
                return true;

            } else {
                // Touches outside a link clear any selection and then fall through to the default
                // handling.
                Selection.removeSelection(spannable);
            }
        }
        return super.onTouchEvent(widget, spannable, event);
    }

}
