/*
 * Runs a browser sign-in and turns its outcome into an activity result. The WebView inspects the
 * title of each finished page. A success title carries the authorization code, which a worker
 * thread posts to the token endpoint before the result is set back on the UI thread. The done flag
 * lets only the first decisive event act, so a later page, an error or a repeated title cannot
 * finish the activity twice or start a second exchange. The client id sent in the exchange is
 * taken from the sign-in address's query.
 */
package com.beldeza.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldeza.Utils.Logger;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Opens the sign-in address from the intent's data. When the page's title reads
 * "Success code=<code>", the code is exchanged for tokens and the activity returns RESULT_OK with
 * the extras "token" and "refresh_token"; "Denied…", a load error or a failed exchange return
 * RESULT_CANCELED.
 */
public class WebViewAuthActivity extends Activity {

	static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
	static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

	/**
	 * Read and written only in the WebViewClient callbacks, which run on the UI thread.
	 */
	private boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri authUri = getIntent().getData();
		// Without an address there is nothing to load, so the caller gets RESULT_CANCELED at once.
		if (authUri == null) {
			finishWith(RESULT_CANCELED, null);
			return;
		}
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String title = view.getTitle();
				Logger.i("WebViewAuthActivity title: " + title);
				if (title == null || done)
					return;
				if (title.startsWith("Success code=")) {
					done = true;
					// For a title "Success code= abc " the code is "abc"; trim drops the spaces
					// around it.
					final String code = title.substring("Success code=".length()).trim();
					// The token request is network I/O, which must not run on the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Intent data = null;
							try {
								String[] tokens = exchangeCode(code, authUri.getQueryParameter("client_id"));
								data = new Intent().putExtra("token", tokens[0]).putExtra("refresh_token", tokens[1]);
							} catch (Exception e) {
								Logger.i(e);
							}
							// Copied into a final variable so the UI-thread Runnable can read it;
							// null means the exchange failed.
							final Intent result = data;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finishWith(result != null ? RESULT_OK : RESULT_CANCELED, result);
								}
							});
						}
					}).start();
				} else if (title.startsWith("Denied")) {
					done = true;
					finishWith(RESULT_CANCELED, null);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Logger.i("WebViewAuthActivity error: " + description);
				if (!done) {
					done = true;
					finishWith(RESULT_CANCELED, null);
				}
			}
		});
		webView.loadUrl(authUri.toString());
	}

	private void finishWith(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

	/**
	 * Posts the authorization code to the token endpoint; returns {access_token, refresh_token}.
	 */
	static String[] exchangeCode(String code, String clientId) throws Exception {
		// Form body with every value URL-encoded; a null clientId is sent as an empty value.
		String body = "code=" + URLEncoder.encode(code, "UTF-8")
				+ "&client_id=" + URLEncoder.encode(clientId == null ? "" : clientId, "UTF-8")
				+ "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8")
				+ "&grant_type=authorization_code";
		HttpURLConnection https = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
		try {
			https.setReadTimeout(60000);
			https.setConnectTimeout(60000);
			https.setRequestMethod("POST");
			https.setDoOutput(true);
			https.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = https.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// getInputStream throws for an error status, which reaches the caller as a failed
			// exchange.
			BufferedReader reader = new BufferedReader(new InputStreamReader(https.getInputStream()));
			StringBuilder jString = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				jString.append(line);
			}
			reader.close();
			JSONObject jObj = new JSONObject(jString.toString());
			// getString throws when either field is missing, so a response without a refresh token
			// also counts as a failure.
			return new String[]{jObj.getString("access_token"), jObj.getString("refresh_token")};
		} finally {
			// disconnect runs even when a step fails, releasing the connection.
			https.disconnect();
		}
	}
}
