// Stand-in for the proxy interface that Realm's annotation processor generates for pass.PassEvent:
// the realmGet$/realmSet$ column accessors that the model overrides.
package io.realm;

import java.util.Date;

public interface pass_PassEventRealmProxyInterface {
    void realmSet$date(Date value);
    String realmGet$authToken();
    String realmGet$passTypeId();
    String realmGet$passUrl();
    void realmSet$passUrl(String value);
    void realmSet$authToken(String value);
    void realmSet$serialNo(String value);
    void realmSet$id(Long value);
    String realmGet$serialNo();
    Date realmGet$date();
    Long realmGet$id();
    void realmSet$passTypeId(String value);
}
