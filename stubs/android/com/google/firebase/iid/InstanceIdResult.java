// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid.InstanceIdResult, firebase-iid). Not
// served by the package registries here, so this is a plain stand-in.
package com.google.firebase.iid;

public interface InstanceIdResult {

    /**
     * Firebase's result also has getId().
     */
    String getToken();
}
