package pass;

import io.realm.RealmObject;
import io.realm.u1_2;

/**
 * Setting values
 * NOTE: This only ever returns STRING values
 */
public class Setting extends RealmObject implements u1_2 {
    /**
     * Stored values are always strings; callers convert them to other types themselves.
     */
    public void setValueAlias(String value) { p(value); }

    private String settingName;
    private String settingValue;

    public Setting() { }

    /**
     * Realm reads the name and value fields directly through these overrides.
     */
    @Override
    public String a() {
        return settingName;
    }

    @Override
    public void b(String name) {
        settingName = name;
    }

    @Override
    public String n() {
        return settingValue;
    }
    @Override
    public void p(String value) {
        settingValue = value;
    }

    public String getSettingValueAlias(){ return n(); }
    public void setSettingNameAlias(String name){ b(name); }
}
