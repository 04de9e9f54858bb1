// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks.OnCompleteListener),
// used by the Firebase stand-in. Not served by the package registries here, so this is a plain stand-in.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
