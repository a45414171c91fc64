/*
 * WebView that reports when the bottom of its content is reached and still lets callers install
 * their own WebViewClient. The constructors install ProxyWebViewClient as the real client.
 * setWebViewClient only stores the caller's client as the delegate, so every callback passes
 * through the proxy, which forwards it to the delegate or to the default behavior. Bottom checks
 * run on overscroll and after each page finishes. bottomReached makes the event fire once per
 * page, and each finished page resets it. A check compares the scaled content height with the
 * visible bottom plus a 20-unit threshold.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tiny.lib.misc.utils.DimensionUtils;

/**
 * An extended {@link WebView}. A client set with {@link WebView#setWebViewClient(WebViewClient)} is called through
 * an internal {@link ProxyWebViewClient}. When the user scrolls to the bottom of the content, or a loaded page fits
 * into the view, {@link OnBottomReachedListener#onBottomReached(View)} is fired.
 */
public class ExWebView extends WebView {
    private final ProxyWebViewClient proxyClient = new ProxyWebViewClient();
    /**
     * 20 converted by DimensionUtils.toPixels. The bottom counts as reached while it lies within
     * this many pixels below the visible area.
     */
    private final int scrollThreshold = DimensionUtils.toPixels(20);

    private OnBottomReachedListener bottomListener = null;
    /**
     * Becomes true at the first notification and is reset in onPageFinished. While it is true,
     * overscroll checks are skipped.
     */
    private boolean bottomReached;

    public ExWebView(final Context context) {
        super(context);
        initClient();
    }

    public ExWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initClient();
    }

    public ExWebView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClient();
    }

    private void initClient() {
        // Calls super so that the override below is bypassed and the proxy becomes the client the
        // WebView actually calls.
        super.setWebViewClient(proxyClient);
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
        // The caller's client only becomes the delegate. Passing null restores the default
        // WebViewClient behavior in every callback.
        proxyClient.delegate = client;
    }


    /**
     * Protected so a subclass can supply a different factor to both bottom checks.
     */
    protected float getScaleFactor() {
        return getScale();
    }


    protected final void notifyBottomReached() {

        if (bottomListener != null)
            bottomListener.onBottomReached(this);

        // The flag is set even when no listener exists, so a listener set later on the same page
        // is not notified.
        bottomReached = true;
    }

    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {

        // A vertical clamp with scrollY above 0 means the scroll hit the bottom edge, because at
        // the top edge scrollY is 0. Any other overscroll posts the measured check to run later.
        if (!bottomReached && bottomListener != null) {
            if (clampedY && scrollY > 0)
                notifyBottomReached();
            else
                post(checkBottomTask);
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    private final Runnable checkBottomTask = new Runnable() {
        @Override
        public void run() {
            // Example: content height 1000 at scale 1.5 gives 1500. With scrollY 830, height 640
            // and a threshold of 40 px, 830 + 640 + 40 = 1510 ≥ 1500, so the bottom counts as
            // reached. With scrollY 800 the sum is 1480 and the check does not fire.
            final double webViewBottom = Math.floor(getContentHeight() * getScaleFactor());
            final int currentScrollPosition = getScrollY() + getHeight();

            if (webViewBottom <= currentScrollPosition + scrollThreshold)
                notifyBottomReached();
        }
    };


    /**
     * Called when user scrolls to the bottom of the {@link WebView}'s content.
     */
    public interface OnBottomReachedListener {
        void onBottomReached(View view);
    }

    public void setOnBottomReachedListener(final OnBottomReachedListener listener) {
        bottomListener = listener;
    }

    /**
     * Every override is final and forwards to the delegate when one is set, otherwise to
     * WebViewClient's own behavior.
     */
    final class ProxyWebViewClient extends WebViewClient {
        WebViewClient delegate = null;

        public ProxyWebViewClient() {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (delegate != null)
                return delegate.shouldOverrideUrlLoading(view, url);

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (delegate != null)
                delegate.onPageStarted(view, url, favicon);
            else
                super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            // Cleared for each finished page so the new page can report its bottom again.
            bottomReached = false;

            post(new Runnable() {
                @Override
                public void run() {
                    final double webViewBottom = Math.floor(getContentHeight() * getScaleFactor());
                    // Measured at scroll 0. If the whole scaled page fits in the view height plus
                    // the threshold, it counts as reached without any scrolling.
                    final int currentScrollPosition = getHeight();

                    if (webViewBottom <= currentScrollPosition + scrollThreshold)
                        notifyBottomReached();

                }
            });

            // The delegate replaces the default behavior rather than running alongside it.
            if (delegate != null)
                delegate.onPageFinished(view, url);
            else
                super.onPageFinished(view, url);
        }


        @Override
        public final void onLoadResource(WebView view, String url) {

            if (delegate != null)
                delegate.onLoadResource(view, url);
            else
                super.onLoadResource(view, url);
        }

        /**
         * This string-URL variant exists from API 11.
         */
        @TargetApi(11)
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            if (delegate != null)
                return delegate.shouldInterceptRequest(view, url);

            return super.shouldInterceptRequest(view, url);
        }

        @Deprecated
        @Override
        public final void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {

            if (delegate != null)
                delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
            else
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            if (delegate != null)
                delegate.onReceivedError(view, errorCode, description, failingUrl);
            else
                super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public final void onFormResubmission(WebView view, Message dontResend, Message resend) {

            if (delegate != null)
                delegate.onFormResubmission(view, dontResend, resend);
            else
                super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

            if (delegate != null)
                delegate.doUpdateVisitedHistory(view, url, isReload);
            else
                super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Without a delegate, WebViewClient's default handling applies, which cancels the load
            // on an SSL error.
            if (delegate != null)
                delegate.onReceivedSslError(view, handler, error);
            else
                super.onReceivedSslError(view, handler, error);
        }

        @Override
        public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            if (delegate != null)
                delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
            else
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }


        @Override
        public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

            if (delegate != null)
                return delegate.shouldOverrideKeyEvent(view, event);

            return super.shouldOverrideKeyEvent(view, event);
        }


        @Override
        public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {

            if (delegate != null)
                delegate.onUnhandledKeyEvent(view, event);
            else
                super.onUnhandledKeyEvent(view, event);
        }


        @Override
        public final void onScaleChanged(WebView view, float oldScale, float newScale) {

            if (delegate != null)
                delegate.onScaleChanged(view, oldScale, newScale);
            else
                super.onScaleChanged(view, oldScale, newScale);
        }


        /**
         * This callback exists from API 12.
         */
        @TargetApi(12)
        @Override
        public final void onReceivedLoginRequest(WebView view, String realm, String account, String args) {

            if (delegate != null)
                delegate.onReceivedLoginRequest(view, realm, account, args);
            else
                super.onReceivedLoginRequest(view, realm, account, args);
        }
    }
}
