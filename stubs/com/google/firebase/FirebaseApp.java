// Stand-in for the push service's app handle (not served here): gives the project id from the
// system property "firebase.projectId", or a fixed stand-in name; it is no real project.
package com.google.firebase;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    public FirebaseOptions getOptions() {
        return new FirebaseOptions(System.getProperty("firebase.projectId", "local-stand-in"));
    }
}
