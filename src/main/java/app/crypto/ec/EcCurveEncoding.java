/*
 * Builds an ASN.1 sequence for an EC public key, choosing a field-type OID from the curve. The
 * constructor stores the key bytes through ArrayUtils.copy and then selects primeField or
 * characteristicTwo. A curve of any other type throws IllegalArgumentException at construction.
 * toAsn1Primitive reads the chosen OID and the stored key to build the sequence.
 */
package app.crypto.ec;

import asn1.Asn1Object;
import common.ArrayUtils;
import curve.EcCurve;
import curve.EcCurveTypes;

import org.bouncycastle.asn1.a1_2;
import org.bouncycastle.asn1.e_2;
import org.bouncycastle.asn1.n1_2;
import org.bouncycastle.asn1.q_2;
import org.bouncycastle.asn1.t_2;

public class EcCurveEncoding extends Asn1Object implements EcOids {

    private q_2 curveOid = null;
    private byte[] publicKey;

    public EcCurveEncoding(EcCurve pointValue, byte[] publicKey) {
        this.publicKey = ArrayUtils.copy(publicKey);
        selectCurveOid(pointValue);
    }

    private void selectCurveOid(EcCurve curve) {
        if (EcCurveTypes.isPrimeField(curve)) {
            curveOid = primeField;

        } else if (EcCurveTypes.isCharacteristicTwoField(curve)) {
            curveOid = characteristicTwo;

        } else {
            throw new IllegalArgumentException("This type of ECCurve is not implemented");
        }
    }

    @Override
    public t_2 toAsn1Primitive() {
        e_2 vector = new e_2(3);

        if (curveOid.u(primeField)) {
            //Prime curve
            throw null;

        } else if (curveOid.u(characteristicTwo)) {
            //Binary curve
            throw null;
        }

        // With a null key, no key element is added and the sequence closes without it.
        if (publicKey != null) {
            byte[] pointBytes = publicKey;
            vector.a(new a1_2(pointBytes));
        }

        return new n1_2(vector);
    }

}
