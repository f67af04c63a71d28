/*
 * Stand-in for Google Play services' Task: already complete when it is made, so each listener is
 * called on the main looper as soon as it is added.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
  private final T mResult;
  private final Exception mException;

  Task(T result, Exception exception) {
    mResult = result;
    mException = exception;
  }

  public static <T> Task<T> forResult(T result) {
    return new Task<>(result, null);
  }

  public static <T> Task<T> forException(Exception exception) {
    return new Task<>(null, exception);
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    if (mException == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    if (mException != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(mException));
    return this;
  }
}
