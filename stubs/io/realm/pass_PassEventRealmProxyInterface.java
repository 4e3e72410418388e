// Stand-in for the Realm-generated proxy interface of pass.PassEvent (io.realm.*RealmProxyInterface,
// named o1_2 in this tree): the column accessors the model overrides.
package io.realm;

import java.util.Date;

public interface o1_2 {
    void A(Date value);
    String J();
    String S();
    String d();
    void e(String value);
    void e0(String value);
    void g(String value);
    void h0(Long value);
    String k0();
    Date o();
    Long r();
    void r0(String value);
}
