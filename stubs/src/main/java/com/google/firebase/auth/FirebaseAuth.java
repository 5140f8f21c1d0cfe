// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth), which no registry serves:
// there is no sign-in service here, so every sign-in task fails and the caller's failure path runs.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return Tasks.forException(new Exception("Phone sign-in is not available"));
    }
}
