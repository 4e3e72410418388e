/*
 * Stores one named setting in Realm as a pair of strings, a name and a value, read and written
 * through the realmSet$/realmGet$ overrides that access the fields directly.
 */
package pass;

import io.realm.RealmObject;
import io.realm.pass_SettingRealmProxyInterface;

/**
 * Setting values
 * NOTE: This only ever returns STRING values
 */
public class Setting extends RealmObject implements pass_SettingRealmProxyInterface {
    public void setSettingValue(String value) { realmSet$settingValue(value); }

    private String settingName;
    private String settingValue;

    public Setting() { }

    @Override
    public String realmGet$settingName() {
        return settingName;
    }

    @Override
    public void realmSet$settingName(String name) {
        settingName = name;
    }

    @Override
    public String realmGet$settingValue() {
        return settingValue;
    }
    @Override
    public void realmSet$settingValue(String value) {
        settingValue = value;
    }

    /**
     * Returns null until setSettingValue has been called on the object.
     */
    public String getSettingValue(){ return realmGet$settingValue(); }
    public void setSettingName(String name){ realmSet$settingName(name); }
}
