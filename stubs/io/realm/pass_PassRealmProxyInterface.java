// Stand-in for the Realm-generated proxy interface of pass.Pass (io.realm.*RealmProxyInterface,
// named s1_2 in this tree): the column accessors the model overrides.
package io.realm;

import java.util.Date;

public interface s1_2 {
    Boolean z();
    String L();
    void T(String value);
    String f();
    void c(String value);
    Long w();
    void h(Long value);
    String a();
    void b(String value);
    String m();
    void d0(String value);
    String E();
    void Q(String value);
    String O();
    void j0(String value);
    String k();
    void m0(String value);
    int l();
    void F(int value);
    Date y();
    void I(Date value);
    Integer q();
    void f0(Integer value);
    String u();
    void Z(String value);
    String p0();
    void U(String value);
    Boolean n0();
    void C(Boolean value);
    String c0();
    void j(String value);
    void q0(Boolean value);
}
