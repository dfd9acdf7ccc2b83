// Stand-in for ShareSDK OnekeyShare (cn.sharesdk.onekeyshare): collects the share fields and opens the system ACTION_SEND chooser with the text and link.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public class OnekeyShare {
    private final String successKey;
    private final String failKey;
    private final WebView webView;
    private String title;
    private String titleUrl;
    private String url;
    private String siteUrl;
    private String text;
    private String imageUrl;
    private String imagePath;
    private String site;

    public OnekeyShare() {
        this(null, null, null);
    }

    /** successKey/failKey/webView are kept for the page's callbacks; the plain share reports nothing back. */
    public OnekeyShare(String successKey, String failKey, WebView webView) {
        this.successKey = successKey;
        this.failKey = failKey;
        this.webView = webView;
    }

    /** No single sign-on here, so nothing to disable. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /** Sends a plain-text share: subject = title, text = text followed by the link. */
    public void show(Context context) {
        String link = url != null && !url.isEmpty() ? url : titleUrl;
        StringBuilder body = new StringBuilder();
        if (text != null && !text.isEmpty()) {
            body.append(text);
        }
        if (link != null && !link.isEmpty()) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(link);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
