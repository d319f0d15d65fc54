// Stand-in for the PAL SDK's com.google.ads.interactivemedia.pal.NonceLoader (the programmatic-access library is not
// part of this build). loadNonceManager makes the nonce on a worker thread, without any service: the URL-safe Base64
// of the request's fields and a random 128-bit id, so each nonce is new and carries what it was asked for. A request
// without a description URL or player type fails the task with IllegalArgumentException.
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NonceLoader {

  private static final SecureRandom RANDOM = new SecureRandom();

  private final Context context;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public NonceLoader(Context context) {
    this.context = context;
  }

  public Task<NonceManager> loadNonceManager(final NonceRequest request) {
    final NonceTask task = new NonceTask();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (request.getDescriptionURL() == null || request.getPlayerType() == null) {
          task.fail(new IllegalArgumentException("descriptionURL and playerType are required"));
          return;
        }
        try {
          byte[] id = new byte[16];
          RANDOM.nextBytes(id);
          JSONObject payload = new JSONObject(request.getFields().toString());
          payload.put("id", Base64.encodeToString(id, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE));
          String nonce = Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8),
              Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
          task.succeed(new NonceManager(nonce));
        } catch (JSONException e) {
          task.fail(e);
        }
      }
    });
    return task;
  }

  /** Releases the loader's worker thread. */
  public void release() {
    executor.shutdown();
  }

  private static final class NonceTask extends Task<NonceManager> {
    void succeed(NonceManager manager) {
      setResult(manager);
    }

    void fail(Exception e) {
      setException(e);
    }
  }
}
