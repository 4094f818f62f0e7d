// Stand-in for the RootShell library (not served): a device is taken as rooted when an "su"
// binary is found on PATH.
package com.stericson.RootShell;

import java.io.File;

public class RootShell {
    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty() && new File(dir, "su").isFile()) {
                    return true;
                }
            }
        }
        return false;
    }
}
