// Stand-in for Firebase Auth's PhoneAuthCredential (com.google.firebase.auth), which no registry
// serves: only the type that FirebaseAuth.signInWithCredential takes.
package com.google.firebase.auth;

public class PhoneAuthCredential {
}
