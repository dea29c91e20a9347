// Stand-in for Firebase Installations (com.google.firebase.installations.FirebaseInstallations):
// the installation id of this app. It is the system property "firebase.installation.id" when set,
// else a random 22-character id made once per process.
package com.google.firebase.installations;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;

    private final String id;

    private FirebaseInstallations(String id) {
        this.id = id;
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            String id = System.getProperty("firebase.installation.id");
            if (id == null || id.isEmpty()) {
                // Firebase keeps its installation id across app restarts; this random one is lost
                // with the process.
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            }
            instance = new FirebaseInstallations(id);
        }
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}
