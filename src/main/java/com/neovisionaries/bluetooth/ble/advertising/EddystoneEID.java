/*
 * Models an Eddystone-EID advertising frame: the constructor hands the raw bytes to the superclass
 * and reads TxPower from byte index 3. The EID bytes, their hex string and the toString text are
 * each built on first request and cached in transient fields, so they are rebuilt after
 * deserialization; toString calls getEidHex, which calls getEid.
 */
package com.neovisionaries.bluetooth.ble.advertising;

import util.ByteUtils;


/**
 * Eddystone-EID.
 */
public class EddystoneEID extends Eddystone
{
    private static final long serialVersionUID = 1L;


    /**
     * TxPower.
     */
    private final int mTxPower;


    private transient byte[] eid;
    private transient String eidHex;
    private transient String description;


    public EddystoneEID()
    {
        // Uses a fixed 12-byte template whose fourth byte is zero, so TxPower reads as 0.
        this(13, 22, new byte[]{
                (byte) 0xAA,
                (byte) 0xFE,
                (byte) 0x30,
                (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00
        });
    }


    /**
     * Constructor with parameters.
     */
    public EddystoneEID(int asAd, int serviceData, byte[] raw)
    {
        super(asAd, serviceData, raw, FrameType.EID);

        // Eddystone-EID specific
        mTxPower = readTxPower(raw);
    }


    private int readTxPower(byte[] raw)
    {
        if (4 <= raw.length)
        {
            // Java bytes are signed, so a stored 0xEC yields -20, not 236.
            return raw[3];
        }
        else
        {
            return 0;
        }
    }


    /**
     * Get the Ephemeral Identifier
     *
     * @return the EID byte array
     */
    public byte[] getEid() {
        if(this.eid == null) {

            byte[] serviceData = a();
            // Slices from offset 4 of the value returned by a(); the result is cached, so later
            // calls return the same array.
            byte[] eid = ByteUtils.subArray(serviceData, 4, 12);

            this.eid = eid;
        }

        return this.eid;
    }

    /**
     * Get the Ephemeral Identifier as a hexadecimal string
     *
     * @return the EID byte array as hexadecimal
     */
    public String getEidHex() {
        if(this.eidHex == null) {
            this.eidHex = ByteUtils.toHexString(this.getEid(), true);
        }
        return this.eidHex;
    }

    @Override
    public String toString()
    {
        if (description == null)
        {
            description = String.format("EddyStoneEID(TxPower=%d,EID=%s)", mTxPower, this.getEidHex());
        }

        return description;
    }
}
