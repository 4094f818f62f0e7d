// Stand-in for Realm Java (io.realm): its Android library needs native code that cannot load on the JVM, so the
// project compiles against this small in-memory replacement, written from the app's own calls.
// This is the accessor interface Realm's annotation processor generates for RealmGenericModel.
package io.realm;

public interface com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface {
    String realmGet$appName();
    void realmSet$appName(String value);
    String realmGet$identifier();
    void realmSet$identifier(String value);
    String realmGet$json();
    void realmSet$json(String value);
}
