// Stand-in for Play services' Task: the finished result of a call, or the failure it throws.
package com.google.android.gms.tasks;

public abstract class Task<T> {
  public abstract <X extends Throwable> T getResult(Class<X> type) throws X;
}
