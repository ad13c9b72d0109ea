package com.alrevel.hydronicapp.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;

/**
 *
 * This class is here to show the privacy policy
 *
 */

public class PrivacyPolicyScreen extends AppCompatActivity
{
    private WebView mPrivacyPolicyWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_screen);

        //  Exception handler
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, PrivacyPolicyScreen.class));

        //  Setup web view with webpage
        mPrivacyPolicyWebView = (WebView)findViewById(R.id.privacy_policy_web_view);
        // With a plain WebViewClient set, links open inside this WebView instead of being handed
        // to a browser app.
        mPrivacyPolicyWebView.setWebViewClient(new WebViewClient());
        //  Load the privacy policy page
        mPrivacyPolicyWebView.loadUrl("http://www.vendor.example/AppDisclaimer");
    }
}
