/*
 * Sends blocking HTTP requests through the package's AsyncTask subclasses. fetch runs an
 * HttpGetTask and putJson runs an HttpPutTask, and each waits on get() for the task's result.
 * appendParams builds the query string a GET url can carry. A request that fails, and a parameter
 * that cannot be encoded, come back as an empty string rather than an exception.
 */
package media.player.sdk.plugins.analytics.cvashared;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class ConfigFetcher {
	/**
	 * Returns the response body, or "" if the wait is interrupted or the task throws.
	 */
	public static String fetch(String url) {
		String result = "";
		AsyncTask<String, Void, String> fetchTask = new HttpGetTask();
		try {
			result = fetchTask.execute(url).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Null keys and values are skipped and the rest are UTF-8 encoded, in HashMap iteration order.
	 * For example, {"q":"a b"} on "/p" gives "/p?q=a+b". If every entry is skipped, a bare "?" is
	 * still appended.
	 */
	public static String appendParams(String url, HashMap<String, String> params) {
		if (url != null && url.length() != 0) {
			if (params != null && !params.isEmpty()) {
				String paramString = "";
				for (String key : params.keySet()) {
					if (key == null)
						continue;

					String value = params.get(key);
					if (value == null)
						continue;

					String eachParam = encode(key) + "=" + encode(value);
					paramString += eachParam + "&";
				}

				if (paramString.length() > 0)
					paramString = paramString.substring(0, paramString.length() - 1);

				url = url + "?" + paramString;
			}
		}

		return url;
	}

	/**
	 * json must be non-null. An empty body sends nothing; otherwise the result is the task's
	 * status code as text.
	 */
	public static String putJson(String url, JSONObject json) {
		String result = "";
		AsyncTask<String, Void, String> putTask = new HttpPutTask();
		String body = json.toString();
		if (body == null || body.length() == 0)
			return result;

		try {
			result = putTask.execute(url, body).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String encode(String str) {
		String encoded = "";
		try {
			encoded = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return encoded;
	}
}
