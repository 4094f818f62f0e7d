// Stand-in for Realm Java (io.realm): its Android library needs native code that cannot load on the JVM, so the
// project compiles against this small in-memory replacement, written from the app's own calls.
package io.realm;

import android.content.Context;

public class Realm {
    private static volatile boolean initialized;

    private Realm() {
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        initialized = true;
    }

    static void checkInit() {
        if (!initialized) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        }
    }
}
