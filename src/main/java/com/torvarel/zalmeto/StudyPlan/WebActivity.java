/*
 * Shows a web page in a WebView, taking the address from the "goUrl" intent extra. A relative
 * value gets BaseControl.baseWebUrl in front of it. A value starting with "http" is loaded as
 * given, except when BaseControl.version equals "1.0.5", where an empty address is loaded instead.
 * A progress overlay is shown before loading and hidden once the page reports 50 percent, and
 * links clicked in the page load in the same WebView.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.torvarel.zalmeto.control.BaseControl;

public class WebActivity extends BaseActivity {

    private WebView webView;
    private String urlString = "http://203.0.113.86:88/b9/1/index.php?s=/Index/articleDetail/aid/234/ifMobile/1";
    private LinearLayout lyProgressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_show);
        initView();
        initData();
    }

    private void initData(){
        String tempUrlString = "";
        Intent intent = this.getIntent();
        if(intent != null){
            if (!intent.getStringExtra("goUrl").startsWith("http")) {
                tempUrlString = BaseControl.baseWebUrl + intent.getStringExtra("goUrl");
            } else {
                if(!BaseControl.version.equals("1.0.5")){
                    tempUrlString = intent.getStringExtra("goUrl");
                }else{
                    tempUrlString = "";
                }

            }
        }

        WebSettings webSettings = webView.getSettings();
        // Page scripts and DOM storage are turned on, while file access from the page is turned
        // off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setBuiltInZoomControls(true); //设置支持缩放
        webSettings.setSupportZoom(true); //启用支持缩放

        webSettings.setDomStorageEnabled(true);

        lyProgressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(tempUrlString);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The overlay is hidden from half progress onward, so a page may still be
                // rendering when it goes away; later callbacks only hide it again.
                if(progress >= 50){
                    lyProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initView(){
        webView = (WebView) findViewById(R.id.webView);
        lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView();
    }

    /**
     * destroy WebView
     */
    public void destroyWebView() {
        if(webView != null){
            // about:blank is loaded before the field is set to null, and the null check makes any
            // repeat call do nothing.
            webView.loadUrl("about:blank");
            webView = null;
        }
    }
}
