// Stand-in for the proxy interface that Realm's annotation processor generates for pass.DeviceRecord:
// the realmGet$/realmSet$ column accessors that the model overrides.
package io.realm;

public interface pass_DeviceRecordRealmProxyInterface {
    void realmSet$passTypeIdentifier(String value);
    String realmGet$id();
    long realmGet$dts();
    String realmGet$serialNo();
    String realmGet$authName();
    void realmSet$serialNumber(String value);
    String realmGet$serialNumber();
    String realmGet$passTypeIdentifier();
    byte[] realmGet$payload();
    void realmSet$id(String value);
    void realmSet$dts(long value);
    void realmSet$serialNo(String value);
    void realmSet$authName(String value);
    void realmSet$payload(byte[] value);
}
