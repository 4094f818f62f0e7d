// Stand-in for the push service's app options (not served here): holds the project id only.
package com.google.firebase;

public class FirebaseOptions {
    private final String mProjectId;

    FirebaseOptions(String projectId) {
        mProjectId = projectId;
    }

    public String getProjectId() {
        return mProjectId;
    }
}
