package com.ixronex.ixronex_app;

import v1.d;

public final class MainActivity extends d {
    public static final int counter = 0;
    /**
     * Same channel name WatchdogReceiver registers DeviceChannelHandler on.
     */
    public final String channelName = "ixronex/device";

}
