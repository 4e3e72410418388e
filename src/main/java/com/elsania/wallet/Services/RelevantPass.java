/*
 * Immutable snapshot of a pass that falls inside its relevance window. The values are read out of
 * Realm results so notifications can be shown after the Realm is closed.
 */
package com.elsania.wallet.Services;

import java.util.Date;

class RelevantPass {

    private final String notificationId;
    private final String serialNumber;
    private final String passTypeId;
    private final Date relevantDate;

    /**
     * The argument order (serial, notification id, type id, date) differs from the field order.
     */
    public RelevantPass(String serialNumber,String notificationId,String passTypeId,Date relevantDate) {
        this.passTypeId = passTypeId;
        this.notificationId = notificationId;
        this.serialNumber = serialNumber;
        this.relevantDate = relevantDate;
    }

    public Date getRelevantDate() {
        return relevantDate;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getPassTypeId() {
        return passTypeId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
