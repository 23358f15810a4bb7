/*
 * Posts params, form-encoded in UTF-8, to url off the UI thread and hands the reply's body to the
 * delegate on the UI thread. A failed request hands over "".
 */
package com.sysanor.sdk.huawei.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Built with a delegate, a parameter map and a URL, then started through AsyncTask's execute:
 * doInBackground builds the form and makes the request on a worker thread, and its string result
 * reaches the delegate through onPostExecute.
 */
public class ReqTask extends AsyncTask<Void, Void, String> {
	public interface Delegate {
		void execute(String data);
	}

	private final Delegate delegate;
	private final Map<String, String> params;
	private final String url;

	public ReqTask(Delegate delegate, Map<String, String> params, String url) {
		this.delegate = delegate;
		this.params = params;
		this.url = url;
	}

	@Override
	protected String doInBackground(Void... args) {
		try {
			StringBuilder form = new StringBuilder();
			// Pairs follow the map's own iteration order, and a null value is sent as empty, so
			// {uid=7, token=null} becomes "uid=7&token=".
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			// For an HTTP status of 400 or above, getInputStream throws, so such replies end in
			// the catch below.
			InputStream is = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] bs = new byte[1024];
			int len;
			while ((len = is.read(bs)) != -1) {
				body.write(bs, 0, len);
			}
			is.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, whether a bad URL, a connection error or an error status, returns "",
			// so the delegate cannot tell a failure from an empty body.
			Log.e("ReqTask", url + " failed: " + e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(String data) {
		delegate.execute(data);
	}
}
