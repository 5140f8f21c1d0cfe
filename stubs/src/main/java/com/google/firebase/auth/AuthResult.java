// Stand-in for Firebase Auth's AuthResult (com.google.firebase.auth), which no registry serves:
// only the result type of FirebaseAuth.signInWithCredential, which never succeeds here.
package com.google.firebase.auth;

public interface AuthResult {
}
