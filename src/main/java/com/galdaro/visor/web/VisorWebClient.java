package com.galdaro.visor.web;

import android.app.Activity;
import android.net.MailTo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.views.pageitems.WebLinkView;

/**
 * Client of the app's template pages: links to configured external apps open those apps and
 * mailto links open the mail composer; any other link loads in the web view.
 */
public class VisorWebClient extends WebViewClient {

    private final Activity mActivity;

    public VisorWebClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (AppConfig.handledByExternalApp(mActivity, url)) {
            return true;
        }
        if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            mActivity.startActivity(WebLinkView.newEmailIntent(mActivity, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
            return true;
        }
        return false;
    }
}
