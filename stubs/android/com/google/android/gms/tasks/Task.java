// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task), used by the Firebase
// stand-in. Not served by the package registries here, so this is a plain stand-in with only the members
// the app calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** The listener is called on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract boolean isSuccessful();

    public abstract TResult getResult();
}
