/*
 * Performs an HTTP GET on an AsyncTask worker thread and hands the whole response body back as a
 * string; ConfigFetcher.fetch runs it and waits for that string. The User-Agent header comes from
 * a static cache shared by every instance of this class. The cache is filled once, from SdkConfig
 * or, failing that, from UserAgent.build.
 */
package media.player.sdk.plugins.analytics.cvashared;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.tracking.SdkConfig;

class HttpGetTask extends AsyncTask<String, Void, String> {
	public static String cachedUserAgent = null;

	/**
	 * Takes the url as arg[0]. Returns "" on any IOException, which includes a malformed url, a
	 * failed connection or a timeout.
	 */
	protected String fetch(String... arg) {
		String result = "";
		String urlString = arg[0];

		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);

			if (HttpGetTask.cachedUserAgent == null)
				HttpGetTask.cachedUserAgent = SdkConfig.getInstance().userAgent;

			if (HttpGetTask.cachedUserAgent == null)
				cachedUserAgent = UserAgent.build();

			urlConnection.addRequestProperty("User-Agent", HttpGetTask.cachedUserAgent);
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			StringBuilder builder = new StringBuilder();
			String line = null;

			// readLine strips line breaks, so a multi-line body comes back joined into one line.
			while ((line = bufferedReader.readLine()) != null) {
				builder.append(line);
			}

			bufferedReader.close();
			inputStreamReader.close();

			result = builder.toString();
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
		return fetch(params);
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}
}
