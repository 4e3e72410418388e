/*
 * Builds an ASN.1 sequence for an EC private key. The sequence starts with a fixed version of 1,
 * then holds an EcCurveEncoding of keyBytes and the publicKeyValue integer. The parameters integer
 * is added only when set.
 */
package app.crypto.ec;

import java.math.BigInteger;

import asn1.Asn1Object;

import org.bouncycastle.asn1.e_2;
import org.bouncycastle.asn1.m_2;
import org.bouncycastle.asn1.n1_2;
import org.bouncycastle.asn1.t_2;

public class EcPrivateKey extends Asn1Object implements EcOids {

    private static final BigInteger VERSION = BigInteger.valueOf(1);

    private byte[] keyBytes;
    private BigInteger publicKeyValue;
    private BigInteger parameters;

    @Override
    public t_2 toAsn1Primitive() {
        e_2 vector = new e_2(6);


        //Append version
        vector.a(new m_2(VERSION));


        vector.a(null);


        //Append EC curve encoding
        vector.a(new EcCurveEncoding(null, keyBytes));


        vector.a(null);


        vector.a(new m_2(publicKeyValue));


        //Append optional parameters
        if (parameters != null) {
            vector.a(new m_2(parameters));
        }


        return new n1_2(vector);
    }

}
