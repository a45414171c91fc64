/*
 * Shows a wizard or help page as HTML built from raw resources inside an ExWebView, and keeps the
 * wizard's next button disabled until the user has scrolled to the bottom. A help URI's host picks
 * the raw resource and its fragment picks an anchor. loadHelp rewrites the HTML so the body's
 * onload calls goto_anchor with the anchor, which the script reads back through the AnchorGetter
 * bridge. The view reports the bottom through onBottomReached, which records the flag and passes
 * the button state and status text to the WizardPager when one is reachable. The URL and the
 * bottom flag are saved and restored with the instance state.
 */
package fennevio.apps.rootcallblocker.ui.wizard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.ui.widgets.ExWebView;

import java.util.HashMap;
import java.util.Locale;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.ResourceUtils;
import tiny.lib.misc.utils.StringUtils;

@LayoutId("R.layout.wizard_page_item_ns")
public class WebViewPage extends WizardPageModel implements ExWebView.OnBottomReachedListener
{
  // exposed to the help page script as "anchorGetter"
  final class AnchorGetter
  {

    /**
     * Called from page JavaScript; returns the anchor stored by the latest loadHelp call, or null
     * when neither the URI fragment nor the mapping supplied one.
     */
    @JavascriptInterface
    public String getAnchorName()
    {
        return anchorName;
    }

    AnchorGetter()
    {
    }
  }


  private static final String TAG = "WebViewPage";
  private static final String KEY_BOTTOM = "key_bottom";
  private static final String KEY_URL = "key_url";
  /**
   * Maps a normalized topic to a raw resource name, optionally followed by "#anchor". It is
   * consulted only when no raw resource matches the topic itself, and nothing in this class fills
   * it.
   */
  protected static final HashMap<String, String> helpMapping = new HashMap<>();
  private AnchorGetter anchorGetterObj;
  private String anchorName;
  private String headAppendix;
  /**
   * onBottomReached only ever sets this to true; only setContentUrl clears it again.
   */
  private boolean isBottomReached;
  private String mUrl;
  private ExWebView mWebView;

    public WebViewPage()
    {
        anchorGetterObj = new AnchorGetter();
        mUrl = "help://wizard";
        isBottomReached = false;
    }


    public WebViewPage(String s)
    {
        anchorGetterObj = new AnchorGetter();
        mUrl = "help://wizard";
        isBottomReached = false;
        mUrl = s;
    }

    public WebViewPage(Bundle bundle)
    {
        super(bundle);
        anchorGetterObj = new AnchorGetter();
        mUrl = "help://wizard";
        // The bundle constructor keeps the default URL; another URL arrives only through saved
        // state or setContentUrl.
        isBottomReached = false;
    }

    private void bottomReachedActions()
    {
        try
        {
            WizardPager wizardpager = getWizard();
            if(wizardpager == null)
            {
                // HelpActivity shows this page too; it has no wizard buttons to update.
                if(getActivity() instanceof WizardActivity)
                    ((WizardActivity)getActivity()).handleMissingWizard();
                return;
            }
            // Until the bottom is reached the status line asks the user to scroll; after that,
            // resource id 0 makes setStatusText hide the status line.
            int i = AppResources.string.wizard_faqpage_scroll;
            if(isBottomReached)
                i = 0;
            wizardpager.setNextButtonEnabled(isBottomReached);
            wizardpager.setStatusText(i);
            return;
        }
        catch (Exception e)
        {
            Logger.error("WebViewPage", "bottomReachedActions()", e, new Object[0]);
            return;
        }
    }

    private void loadUri(Uri uri)
    {
        Logger.verbose("loadUri(%s)", new Object[] { uri });
        // The URI is never fetched. loadHelp resolves it to a raw resource's HTML, which is handed
        // to the view as a string.
        mWebView.loadDataWithBaseURL(null, loadHelp(uri), "text/html", "utf-8", null);
    }

    public void onBottomReached(View view)
    {
        if(!isBottomReached)
            setBottomReached(true);
    }

    protected void onCreated(Bundle savedInstanceState)
    {
        super.onCreated(savedInstanceState);
        if(savedInstanceState != null)
        {
            // Saved values replace both the constructor default and any URL passed in, so a
            // recreated page reloads the URL it last showed.
            mUrl = savedInstanceState.getString("key_url");
            isBottomReached = savedInstanceState.getBoolean("key_bottom", false);
        }
        setContent(AppResources.layout.wizard_webview_content);
        // loadHelp puts this text in place of every </head> tag, so the closing tag survives only
        // if this text contains it.
        headAppendix = ResourceUtils.getString(AppContext.context, AppResources.raw.head_appendix);
        mWebView = (ExWebView)findViewByIdEx(AppResources.id.webview);
        // JavaScript is required for the injected onload handler, which calls goto_anchor and
        // reads the anchor through the bridge added below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setOnBottomReachedListener(this);
        // This name must match the anchorGetter identifier that loadHelp writes into the body tag.
        mWebView.addJavascriptInterface(anchorGetterObj, "anchorGetter");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public final void onPageFinished(WebView webview, String s)
            {
                super.onPageFinished(webview, s);
                // The title comes from the loaded HTML and replaces the empty title set before
                // loading.
                setTitle(webview.getTitle());
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webview, String s)
            {
                if(s.startsWith("help://"))
                    startActivity(HelpActivity.createIntent(Uri.parse(s)));
                else
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(s)), null));
                return true;
            }
        }
        );
        setTitle("");
        loadUri(Uri.parse(mUrl));
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("key_url", mUrl);
        outState.putBoolean("key_bottom", isBottomReached);
    }

    public void onShow() {
        super.onShow();
        // This assumes a wizard is attached. Reapplying the stored flag restores the button state
        // and status text each time the page becomes current.
        getWizard().setNextButtonText(AppContext.context.getString(AppResources.string.wizard_finish));
        setBottomReached(isBottomReached);
    }

    @SuppressLint("DefaultLocale")
    private String loadHelp(Uri uri)
    {
        String topic = null;
        int identifier = 0;
        // Cleared first so an anchor from an earlier URI cannot carry over into this load.
        anchorName = null;
        if (uri != null) {
            topic = uri.getHost();
            anchorName = uri.getFragment();

            // camel case host names map to underscore separated resource names
            String lowercaseTopic = topic.toLowerCase(Locale.getDefault());
            if (!lowercaseTopic.equals(topic)) {
                StringBuilder builder = new StringBuilder(topic.length() * 2);
                for (int i = 0; i < topic.length(); i++) {
                    final char originalChar = topic.charAt(i);
                    final char lowerChar = lowercaseTopic.charAt(i);

                    if (originalChar != lowerChar && i > 0) {
                        builder.append('_');
                    }
                    builder.append(lowercaseTopic.charAt(i));
                }

                topic = builder.toString();
            }
        }

        Logger.debug("loading help resource %s", topic);

        if (!StringUtils.isEmpty(topic)) {
            identifier = ResourceUtils.getIdentifier(getActivity(), "raw", topic);
        }

        // Resolution order: first the raw resource named by the topic, then the name mapped in
        // helpMapping, then the help_not_found page.
        if (identifier == 0) {
            if (!StringUtils.isEmpty(topic)) {
                topic = helpMapping.get(topic);

                if (!StringUtils.isEmpty(topic)) {
                    int hpos = topic.indexOf('#');
                    if (hpos >= 0) {
                        // An anchor from the mapping replaces the fragment taken from the URI.
                        anchorName = topic.substring(hpos + 1);
                        topic = topic.substring(0, hpos);
                    }

                    identifier = ResourceUtils.getIdentifier(getActivity(), "raw", topic);
                }

            }

            if (identifier == 0) {
                identifier = AppResources.raw.help_not_found;
                topic = "help_not_found";
            }
        }

        return loadHelp(identifier, topic);
    }

    private String loadHelp(int resId, String topic) {
        String html = ResourceUtils.getString(AppContext.context, resId);

        if (html != null) {
            html = html.replace("<body>", "<body onload=\"goto_anchor(anchorGetter.getAnchorName())\">").replace("</head>", headAppendix);
            // Only the about and license_text topics are wrapped by StringUtils.wrapHtml; every
            // other topic is returned as rewritten.
            boolean isAboutOrLicense = "about".equals(topic) || "license_text".equals(topic);
            if (isAboutOrLicense) {
                return StringUtils.wrapHtml(html);
            }
            return html;
        }

        // A resource that yields null renders as an empty page instead of failing.
        return "";
    }

    private void setBottomReached(boolean flag)
    {
        isBottomReached = flag;
        bottomReachedActions();
    }

    public void setContentUrl(String url)
    {
        mUrl = url;
        // Loading a new URL resets the flag, so the new page must also be scrolled to the bottom
        // before next is enabled.
        setBottomReached(false);
        loadUri(Uri.parse(mUrl));
    }

}
