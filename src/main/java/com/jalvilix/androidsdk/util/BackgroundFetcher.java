/*
 * Runs HttpUtil GET text fetches on an AsyncTask so the network work happens off the calling
 * thread. fetchText and fetchTextWithAgent start a FetchTask and then block in get() until it
 * finishes, giving null on interruption or failure. fetchTextAsync returns at once and hands the
 * result to a ResultCallback from onPostExecute. FetchTask picks the HttpUtil call by how many
 * strings it was given: one means a URL, two mean a URL and a user agent. Every fetch makes up to
 * three tries and uses durationMS as both the connect and the read timeout.
 */
package com.jalvilix.androidsdk.util;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

public class BackgroundFetcher {

    public static String fetchText(String url, int durationMS) {
        try {
            AsyncTask<String, String, String> task = new FetchTask(durationMS).execute(url);
            // get() has no time limit of its own; the wait is bounded only by HttpUtil's three
            // tries, each with durationMS timeouts and a 500 ms pause after a failed try.
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String fetchTextWithAgent(String url, int durationMS, String agent) {
        try {
            String[] ua = new String[2];
            // A null agent becomes an empty string, so the request still takes the two-argument
            // path, and HttpUtil then sends an empty User-Agent header instead of its default.
            if (null != agent) {
                ua[0] = url;
                ua[1] = agent;
            } else {
                ua[0] = url;
                ua[1] = "";
            }
            // Passing the array as varargs gives params.length 2, which makes FetchTask call
            // fetchTextWithAgent.
            AsyncTask<String, String, String> task = new FetchTask(durationMS).execute(ua);
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns before the fetch completes; callback.onResult runs later on the UI thread through
     * onPostExecute, with null if the fetch failed.
     */
    public static void fetchTextAsync(String url, int durationMS, ResultCallback callback) {
        try {
            FetchTask task = new FetchTask(durationMS, callback);
            task.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
            // If starting the task throws, the callback is still called once, with null, because
            // the task never ran.
            callback.onResult(null);
        }
    }

    private static class FetchTask extends AsyncTask<String, String, String> {
        private int timeout;
        private ResultCallback callback;

        protected String fetchInBackground(String... params) {
            // One parameter means a plain URL fetch with the default agent; any other count is
            // read as URL plus agent.
            if (params.length == 1) {
                return HttpUtil.fetchTextTimed(params[0], 3, timeout, timeout);
            } else {
                return HttpUtil.fetchTextWithAgent(params[0], 3, timeout, timeout, params[1]);
            }
        }

        /**
         * Synchronous fetches build FetchTask without a listener, so delivery is skipped for them
         * and the value reaches the caller only through get().
         */
        protected void deliverResult(String result) {
            if (callback != null) {
                callback.onResult(result);
            }
        }

        protected FetchTask(int durationMS) {
            this(durationMS, null);
        }

        protected FetchTask(int durationMS, ResultCallback listener) {
            timeout = durationMS;
            callback = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }
    }
}
