// Stand-in for the Realm-generated proxy interface of pass.Setting (io.realm.*RealmProxyInterface,
// named u1_2 in this tree): the column accessors the model overrides.
package io.realm;

public interface u1_2 {
    String a();
    void b(String value);
    String n();
    void p(String value);
}
