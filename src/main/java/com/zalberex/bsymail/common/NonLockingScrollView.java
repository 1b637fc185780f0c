package com.zalberex.bsymail.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

/**
 * ScrollView of the mail detail page. A gesture that starts on a WebView inside it is left to the
 * WebView (zoom, links, its own scrolling) instead of being taken over by this view.
 */
public class NonLockingScrollView extends ScrollView {

    private boolean touchOnWebView;
    private final Rect hitRect = new Rect();

    public NonLockingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOnWebView = findWebViewAt(this, (int) ev.getX(), (int) ev.getY() + getScrollY());
        }
        return !touchOnWebView && super.onInterceptTouchEvent(ev);
    }

    /**
     * x and y are in the coordinates of group's content.
     */
    private boolean findWebViewAt(ViewGroup group, int x, int y) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            child.getHitRect(hitRect);
            if (!hitRect.contains(x, y)) {
                continue;
            }
            if (child instanceof WebView) {
                return true;
            }
            if (child instanceof ViewGroup && findWebViewAt((ViewGroup) child,
                    x - child.getLeft() + child.getScrollX(), y - child.getTop() + child.getScrollY())) {
                return true;
            }
        }
        return false;
    }
}
