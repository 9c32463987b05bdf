/*
 * Shows a web page inside the app in a WebView, with the address taken from the "goUrl" intent
 * extra. A value that does not start with "http" is appended to BaseControl.baseWebUrl. A value
 * that does start with "http" loads as given unless BaseControl.version equals the one version
 * string tested, in which case an empty URL is loaded. A progress layout shows while the page
 * loads, and onDestroy points the view at about:blank and drops the reference.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.torvarel.zalmeto.control.BaseControl;
import com.torvarel.zalmeto.mybasecode.R;

public class WebActivity extends BaseActivity {
	private WebView webView;
	private LinearLayout lyProgressBar;	

	private String urlString = "http://203.0.113.10:88/b9/1/index.php?s=/Index/articleDetail/aid/234/ifMobile/1";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_show);

		initView();

		initData();
	};

	private void initData() {
		Intent intent = getIntent();
		// Stays empty when there is no intent, so the empty string is what loadUrl receives.
		String goUrl = "";
		if (intent != null) {
			String extraUrl = intent.getStringExtra("goUrl");
			if (!extraUrl.startsWith("http")) {
				goUrl = BaseControl.baseWebUrl + intent.getStringExtra("goUrl");
			} else {
				// 1.0.5版不加载完整链接
				if (!BaseControl.version.equals("1.0.5")) {
					goUrl = intent.getStringExtra("goUrl");
				} else {
					goUrl = "";
				}
			}
		}

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); // 允许JS控制
		webSettings.setAllowFileAccess(false); // 不允许访问本地文件
		webSettings.setBuiltInZoomControls(true); // 支持缩放
		webSettings.setSupportZoom(true);
		webSettings.setDomStorageEnabled(true);
		// Made visible just before loading. The WebChromeClient below hides it once progress
		// reaches 50.
		lyProgressBar.setVisibility(View.VISIBLE);
		webView.loadUrl(goUrl);
		
		// 不调用第三方浏览器打开
		webView.setWebViewClient(new WebViewClient() {
			// Loading the URL into the same view and returning true keeps every followed link
			// inside this WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (newProgress >= 50) {// 加载过半时隐藏进度条
					lyProgressBar.setVisibility(View.GONE);
				}
			}
		});
	}
	private void initView() {
		webView = (WebView) findViewById(R.id.webView);
		lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		destroyWebView();
	};

	/**
	 * 销毁WebView：加载空白页并释放引用
	 */
	public void destroyWebView() {
		// Setting webView to null after blanking it makes any later call do nothing.
		if (webView != null) {
			webView.loadUrl("about:blank");
			webView = null;
		}
	}

}
