/*
 * checkKey takes an EC point value and declares an int result.
 */
package app.crypto.ec;

import curve.EcPointValue;

public class EcKeyValidator {

    public int checkKey(EcPointValue v) {
        throw null;
    }

}
