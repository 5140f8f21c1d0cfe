// Stand-in for Firebase Messaging (com.google.firebase.messaging.FirebaseMessaging), which no
// registry serves: there is no push service here, so the token task fails and the caller's
// fallback token is used.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forException(new Exception("Push messaging is not available"));
    }
}
