// Library replacement for Google Play services tasks: the result of an operation that completes later.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    /** The listener is called on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract boolean isSuccessful();
}
