// Stand-in for the proxy interface that Realm's annotation processor generates for pass.Setting:
// the realmGet$/realmSet$ column accessors that the model overrides.
package io.realm;

public interface pass_SettingRealmProxyInterface {
    String realmGet$settingName();
    void realmSet$settingName(String value);
    String realmGet$settingValue();
    void realmSet$settingValue(String value);
}
