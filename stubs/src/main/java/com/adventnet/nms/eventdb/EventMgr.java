// Stand-in for the host server's event manager: holds only the event sequence number.
package com.adventnet.nms.eventdb;

import java.util.concurrent.atomic.AtomicInteger;

public class EventMgr {

    public static final EventMgr emgr = new EventMgr();

    public final AtomicInteger seqNum = new AtomicInteger();
}
