/*
 * Fills the screen with one WebView and checks every address the page moves to. The first address
 * that carries an oauth_verifier is not loaded, because returning true cancels it, and the
 * activity finishes with the verifier as its result.
 */
package com.elbemex.pro.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authorization page ("auth_url"). When the page goes on to the callback address
 * with an oauth_verifier, that verifier is returned with RESULT_OK.
 */
public class TwitterLogin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		setContentView(web);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// Any other address, including the authorization page's own links, loads in the
				// WebView as usual.
				if(verifier == null)
					return false;
				setResult(RESULT_OK, new Intent().putExtra("oauth_verifier", verifier));
				finish();
				return true;
			}
		});
		web.loadUrl(getIntent().getStringExtra("auth_url"));
	}
}
