/*
 * Named event with an untyped payload, posted on EventBus, for example "PUSH" with a RemoteMessage
 * or "SEND_CHECKIN" with null.
 */
package com.elsania.wallet.Common;

import androidx.annotation.Keep;

@Keep
public class Event {
    @Keep
    public String eventName;
    @Keep
    public Object data;
    @Keep
    public Event(String eventName,Object data)
    {
        this.eventName=eventName;
        this.data=data;
    }
}
