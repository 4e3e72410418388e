// Stand-in for the Realm-generated proxy interface of pass.DeviceRecord
// (io.realm.*RealmProxyInterface, named q1_2 in this tree): the column accessors the model overrides.
package io.realm;

public interface q1_2 {
    void b(String value);
    String W();
    long Y();
    String t();
    String b0();
    void c(String value);
    String f();
    String a();
    byte[] s();
    void a0(String value);
    void i0(long value);
    void X(String value);
    void K(String value);
    void i(byte[] value);
}
