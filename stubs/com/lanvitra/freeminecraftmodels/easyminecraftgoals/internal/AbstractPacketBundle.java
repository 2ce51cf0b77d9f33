// Stand-in for the easyminecraftgoals helper library (relocated), no part of the plug-in: packets queued to be sent together.
package com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal;

import java.util.ArrayList;
import java.util.List;

public class AbstractPacketBundle {

    private final List<Runnable> packets = new ArrayList<>();

    public void add(Runnable packet) {
        packets.add(packet);
    }

    public int size() {
        return packets.size();
    }

    /** Applies the queued packets in order and clears the queue. */
    public void send() {
        List<Runnable> queued = new ArrayList<>(packets);
        packets.clear();
        queued.forEach(Runnable::run);
    }
}
