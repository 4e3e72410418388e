// Stand-in for the proxy interface that Realm's annotation processor generates for pass.Pass:
// the realmGet$/realmSet$ column accessors that the model overrides.
package io.realm;

import java.util.Date;

public interface pass_PassRealmProxyInterface {
    Boolean realmGet$relevant();
    String realmGet$beacons();
    void realmSet$beacons(String value);
    String realmGet$serialNumber();
    void realmSet$serialNumber(String value);
    Long realmGet$passId();
    void realmSet$passId(Long value);
    String realmGet$passTypeIdentifier();
    void realmSet$passTypeIdentifier(String value);
    String realmGet$passHash();
    void realmSet$passHash(String value);
    String realmGet$passStyle();
    void realmSet$passStyle(String value);
    String realmGet$passUrl();
    void realmSet$passUrl(String value);
    String realmGet$authToken();
    void realmSet$authToken(String value);
    int realmGet$sequence();
    void realmSet$sequence(int value);
    Date realmGet$updateDate();
    void realmSet$updateDate(Date value);
    Integer realmGet$orderCode();
    void realmSet$orderCode(Integer value);
    String realmGet$organizationName();
    void realmSet$organizationName(String value);
    String realmGet$locations();
    void realmSet$locations(String value);
    Boolean realmGet$geoFenceEnabled();
    void realmSet$geoFenceEnabled(Boolean value);
    String realmGet$relevantDate();
    void realmSet$relevantDate(String value);
    void realmSet$relevant(Boolean value);
}
