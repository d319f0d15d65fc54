// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (the services library is not
// part of this build): hears when a task completes, successfully or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
  void onComplete(Task<TResult> task);
}
