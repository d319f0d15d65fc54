/*
 * Performs an HTTP PUT of a JSON body on an AsyncTask worker thread and returns the response
 * status code as text, such as "200"; ConfigFetcher.putJson runs it and waits. Its User-Agent
 * cache is separate from HttpGetTask's but is filled the same way.
 */
package media.player.sdk.plugins.analytics.cvashared;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import app.tracking.SdkConfig;

class HttpPutTask extends AsyncTask<String, Void, String> {
	public static String cachedUserAgent = null;

	/**
	 * Expects arg[0] as the url and arg[1] as the body. Returns "" when any IOException occurs.
	 */
	protected String put(String... arg) {
		String result = "";
		String urlString = arg[0];
		String body = arg[1];

		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Output must be enabled before getOutputStream can send the body. The writer uses the
			// platform default charset.
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestMethod("PUT");
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);

			if (HttpPutTask.cachedUserAgent == null)
				HttpPutTask.cachedUserAgent = SdkConfig.getInstance().userAgent;

			if (HttpPutTask.cachedUserAgent == null)
				cachedUserAgent = UserAgent.build();

			urlConnection.addRequestProperty("User-Agent", HttpPutTask.cachedUserAgent);
			urlConnection.connect();

			OutputStream outputStream = urlConnection.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);
			writer.write(body);
			writer.flush();
			writer.close();

			result = String.valueOf(urlConnection.getResponseCode());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	protected void deliverResult(String result) {
		super.onPostExecute(result);
	}

	@Override
	protected String doInBackground(String... params) {
		return put(params);
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}
}
