/*
 * Its encoding path calls checkKey, passing null, on one EcKeyValidator that all instances share.
 */
package app.crypto.ec;

import asn1.Asn1Object;

import org.bouncycastle.asn1.t_2;

public class EcUnsupportedKey extends Asn1Object {

    private static EcKeyValidator encoder = new EcKeyValidator();

    @Override
    public t_2 toAsn1Primitive() {
        encoder.checkKey(null);
        throw null;
    }

}
