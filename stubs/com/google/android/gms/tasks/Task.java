// Stand-in for Google Play services' com.google.android.gms.tasks.Task (the services library is not part of this
// build): the result of an asynchronous operation. Completion listeners are called on the main looper, once the task
// completes (at once, posted, when it already has).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class Task<TResult> {

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
  private boolean complete;
  private TResult result;
  private Exception exception;

  protected Task() {}

  public synchronized boolean isComplete() {
    return complete;
  }

  public synchronized boolean isSuccessful() {
    return complete && exception == null;
  }

  /** The result of a successful task; throws IllegalStateException before completion or after a failure. */
  public synchronized TResult getResult() {
    if (!complete) {
      throw new IllegalStateException("Task is not yet complete");
    }
    // The library throws RuntimeExecutionException here, wrapping the failure, while this stub
    // throws IllegalStateException.
    if (exception != null) {
      throw new IllegalStateException("Task failed", exception);
    }
    return result;
  }

  public synchronized Exception getException() {
    return exception;
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    boolean done;
    synchronized (this) {
      done = complete;
      if (!done) {
        listeners.add(listener);
      }
    }
    if (done) {
      post(listener);
    }
    return this;
  }

  /** Completes the task with a result (called by the operation that made it). */
  protected void setResult(TResult result) {
    finish(result, null);
  }

  /** Completes the task with a failure (called by the operation that made it). */
  protected void setException(Exception exception) {
    finish(null, exception);
  }

  private void finish(TResult result, Exception exception) {
    List<OnCompleteListener<TResult>> toCall;
    synchronized (this) {
      if (complete) {
        throw new IllegalStateException("Task is already complete");
      }
      complete = true;
      this.result = result;
      this.exception = exception;
      toCall = new ArrayList<>(listeners);
      listeners.clear();
    }
    for (OnCompleteListener<TResult> listener : toCall) {
      post(listener);
    }
  }

  private void post(final OnCompleteListener<TResult> listener) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onComplete(Task.this);
      }
    });
  }
}
