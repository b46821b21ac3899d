package com.ixnotia.admediation.common;

import java.util.TreeSet;

/**
 * Hands out slots so that schedulers sharing a tick length start out of phase: slot n starts
 * n * SLOT_DELAY ms from now. A freed slot is handed out again.
 */
public class DGAdTimerGroup {
    private static final long SLOT_DELAY = 100;
    private static DGAdTimerGroup sInstance = null;

    private final TreeSet<Integer> mIndexes = new TreeSet<>();

    public static synchronized DGAdTimerGroup getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdTimerGroup();
        }
        return sInstance;
    }

    /**
     * Hands out the lowest free index. With 0, 1 and 3 taken, the next index is 2.
     */
    public synchronized int addIndex() {
        int index = 0;
        while (mIndexes.contains(index)) {
            index++;
        }
        mIndexes.add(index);
        return index;
    }

    public long delayMsFromNowByIndex(int index) {
        // Example: index 3 starts 300 ms from now.
        return index * SLOT_DELAY;
    }

    public synchronized void removeIndex(int index) {
        // Removing an index that is not held does nothing.
        mIndexes.remove(index);
    }
}
