/*
 * Gathers OID constants for EC keys, ECDSA signatures, named curves, DSA, DH and a further curve
 * group as one tree. Each derived constant is made by calling y on a parent constant with a
 * numeric string. Interface fields are implicitly static final, and classes that implement the
 * interface, such as EcCurveEncoding, use them unqualified. Because each initializer reads an
 * earlier constant by simple name, a parent must stay declared above its children; the compiler
 * rejects a forward reference.
 */
package app.crypto.ec;

import org.bouncycastle.asn1.q_2;

/**
 * Declares only constants and no methods, so implementing it adds no behaviour to a class.
 */
public interface EcOids {


    //Primary OID
    public static final q_2 ecRoot             = new q_2("1.2.840.10045");

    //Related OIDs
    public static final q_2 ecKeyType          = ecRoot.y("1");
    /**
     * primeField and characteristicTwo are the two children of ecKeyType; EcCurveEncoding chooses
     * between exactly these two.
     */
    public static final q_2 primeField         = ecKeyType.y("1");
    public static final q_2 characteristicTwo  = ecKeyType.y("2");

    /**
     * These three pass two-part strings, "3.1" to "3.3", to characteristicTwo, unlike the single
     * numbers used elsewhere.
     */
    public static final q_2 c2PrimeCurve       = characteristicTwo.y("3.1");
    public static final q_2 c2TwoCurve         = characteristicTwo.y("3.2");
    public static final q_2 c2CurveOther       = characteristicTwo.y("3.3");

    /**
     * ecSignatures is ecRoot's "4" child. SHA-1 is its "1" child and ecSignatureSha2 its "3"
     * child, which holds the four ecdsaSha constants as "1" to "4".
     */
    public static final q_2 ecSignatures       = ecRoot.y("4");
    public static final q_2 ecSignatureSha1    = ecSignatures.y("1");
    /**
     * ecFieldTypes uses "2" yet is declared after ecSignatures' "4". Declaration order need not
     * follow the numbers, only parent before child.
     */
    public static final q_2 ecFieldTypes       = ecRoot.y("2");
    public static final q_2 ecFieldType1       = ecFieldTypes.y("1");
    public static final q_2 ecSignatureSha2    = ecSignatures.y("3");
    public static final q_2 ecdsaSha224        = ecSignatureSha2.y("1");
    public static final q_2 ecdsaSha256        = ecSignatureSha2.y("2");
    public static final q_2 ecdsaSha384        = ecSignatureSha2.y("3");
    public static final q_2 ecdsaSha512        = ecSignatureSha2.y("4");



    //Predefined curves
    public static final q_2 ecCurves           = ecRoot.y("3");

    /**
     * ecCharTwoCurves is built from ecCurves with "0", and its entries use "1" to "20".
     */
    public static final q_2 ecCharTwoCurves    = ecCurves.y("0");
    public static final q_2 ecCharTwoCurve1    = ecCharTwoCurves.y("1");
    public static final q_2 ecCharTwoCurve2    = ecCharTwoCurves.y("2");
    public static final q_2 ecCharTwoCurve3    = ecCharTwoCurves.y("3");
    public static final q_2 ecCharTwoCurve4    = ecCharTwoCurves.y("4");
    public static final q_2 ecCharTwoCurve5    = ecCharTwoCurves.y("5");
    public static final q_2 ecCharTwoCurve6    = ecCharTwoCurves.y("6");
    public static final q_2 ecCharTwoCurve7    = ecCharTwoCurves.y("7");
    public static final q_2 ecCharTwoCurve8    = ecCharTwoCurves.y("8");
    public static final q_2 ecCharTwoCurve9    = ecCharTwoCurves.y("9");
    public static final q_2 ecCharTwoCurve10   = ecCharTwoCurves.y("10");
    public static final q_2 ecCharTwoCurve11   = ecCharTwoCurves.y("11");
    public static final q_2 ecCharTwoCurve12   = ecCharTwoCurves.y("12");
    public static final q_2 ecCharTwoCurve13   = ecCharTwoCurves.y("13");
    public static final q_2 ecCharTwoCurve14   = ecCharTwoCurves.y("14");
    public static final q_2 ecCharTwoCurve15   = ecCharTwoCurves.y("15");
    public static final q_2 ecCharTwoCurve16   = ecCharTwoCurves.y("16");
    public static final q_2 ecCharTwoCurve17   = ecCharTwoCurves.y("17");
    public static final q_2 ecCharTwoCurve18   = ecCharTwoCurves.y("18");
    public static final q_2 ecCharTwoCurve19   = ecCharTwoCurves.y("19");
    public static final q_2 ecCharTwoCurve20   = ecCharTwoCurves.y("20");

    /**
     * Built from ecCurves with "1", beside the characteristic-two group's "0"; its entries use
     * "1" to "7".
     */
    public static final q_2 ecPrimeCurves      = ecCurves.y("1");
    public static final q_2 ecPrimeCurve1      = ecPrimeCurves.y("1");
    public static final q_2 ecPrimeCurve2      = ecPrimeCurves.y("2");
    public static final q_2 ecPrimeCurve3      = ecPrimeCurves.y("3");
    public static final q_2 ecPrimeCurve4      = ecPrimeCurves.y("4");
    public static final q_2 ecPrimeCurve5      = ecPrimeCurves.y("5");
    public static final q_2 ecPrimeCurve6      = ecPrimeCurves.y("6");
    public static final q_2 ecPrimeCurve7      = ecPrimeCurves.y("7");


    /**
     * The DSA constants are built from whole strings and not from ecRoot, so a change to ecRoot
     * leaves them as they are.
     */
    public static final q_2 dsaAlgorithm       = new q_2("1.2.840.10040.4.1");

    public static final q_2 dsaSha1Signature   = new q_2("1.2.840.10040.4.3");

    /**
     * secgScheme has children "2", "3" and "16" only, not a contiguous run.
     */
    public static final q_2 secgScheme         = new q_2("1.3.133.16.840.63.0");
    public static final q_2 secgScheme2        = secgScheme.y("2");
    public static final q_2 secgScheme3        = secgScheme.y("3");
    public static final q_2 secgScheme16       = secgScheme.y("16");

    /**
     * dhDomainParams has eight children, "1" to "8", and dhSchemeGroup takes the two-part string
     * "2.1" from dhPublicNumber.
     */
    public static final q_2 dhPublicNumber     = new q_2("1.2.840.10046");
    public static final q_2 dhSchemeGroup      = dhPublicNumber.y("2.1");
    public static final q_2 dhDomainParams     = dhPublicNumber.y("3");
    public static final q_2 dhDomainParam1     = dhDomainParams.y("1");
    public static final q_2 dhDomainParam2     = dhDomainParams.y("2");
    public static final q_2 dhDomainParam3     = dhDomainParams.y("3");
    public static final q_2 dhDomainParam4     = dhDomainParams.y("4");
    public static final q_2 dhDomainParam5     = dhDomainParams.y("5");
    public static final q_2 dhDomainParam6     = dhDomainParams.y("6");
    public static final q_2 dhDomainParam7     = dhDomainParams.y("7");
    public static final q_2 dhDomainParam8     = dhDomainParams.y("8");

    /**
     * ellipticCurvePrime is the "1" child of this root, and ellipticCurveA and ellipticCurveB are
     * its "1" and "2" children.
     */
    public static final q_2 ellipticCurveIdentifiers = new q_2("1.3.133.16.840.9.44");
    public static final q_2 ellipticCurvePrime = ellipticCurveIdentifiers.y("1");
    public static final q_2 ellipticCurveA       = ellipticCurvePrime.y("1");
    public static final q_2 ellipticCurveB       = ellipticCurvePrime.y("2");



}
