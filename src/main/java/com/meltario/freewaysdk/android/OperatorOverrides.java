/*
 * Static operator state shared by every caller: an override map per logic type guarded by the
 * class lock, a deduplicated carrier queue built from the last operator code list, and a snapshot
 * queue that pollOperator drains. updateOperators rebuilds the source queue only when the list's
 * contents change. The snapshot is recopied only on the next pollOperator after markDirty, so
 * callers must mark dirty after an update for the new operators to be polled. A drained snapshot
 * makes pollOperator return CarrierType.NONE.
 */
package com.meltario.freewaysdk.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OperatorOverrides {
    private static Queue operatorQueue = new ConcurrentLinkedQueue();
    private static Queue activeQueue = new ConcurrentLinkedQueue();
    private static boolean pendingRefresh;
    private static Map overrides = new HashMap();
    private static List operatorList;

    public static int getOverride(final int logicType) {
        synchronized (OperatorOverrides.class) {
            // Keys are boxed Integers; a logic type with no entry, or a null map, yields -1.
            if (OperatorOverrides.overrides != null && OperatorOverrides.overrides.containsKey(logicType)) {
                return (Integer) OperatorOverrides.overrides.get(logicType);
            }
            return -1;
        }
    }

    public static void markDirty() {
        OperatorOverrides.pendingRefresh = true;
    }

    /**
     * Only replaces a key that already exists; an unknown logic type is ignored rather than added.
     */
    public static void setOverride(final int logicType, final int operatorId) {
        synchronized (OperatorOverrides.class) {
            if (OperatorOverrides.overrides != null && OperatorOverrides.overrides.containsKey(logicType)) {
                OperatorOverrides.overrides.put(logicType, operatorId);
            }
        }
    }

    /**
     * Keeps the caller's map object itself, so later changes the caller makes show through here.
     */
    public static void setOverrides(final Map overrides) {
        synchronized (OperatorOverrides.class) {
            OperatorOverrides.overrides = overrides;
        }
    }

    public static boolean updateOperators(final List operatorList) {
        // Order and repeats are ignored: [1,2,2] against [2,1] counts as unchanged, so no rebuild
        // happens.
        final boolean changed = !isSameList(operatorList, OperatorOverrides.operatorList);
        if (changed) {
            rebuildQueue(OperatorOverrides.operatorList = operatorList);
        }
        return changed;
    }

    private static boolean isSameList(final List list, final List list2) {
        return (list == null && list2 == null) || (list != null && list2 != null && list.containsAll(list2) && list2.containsAll(list));
    }

    public static CarrierType pollOperator() {
        if (OperatorOverrides.pendingRefresh) {
            refreshActiveQueue();
        }
        final CarrierType carrier = (activeQueue == null) ? null : (CarrierType) OperatorOverrides.activeQueue.poll();
        // An empty queue polls null, which is reported as NONE.
        return (carrier == null) ? CarrierType.NONE : carrier;
    }

    private static void rebuildQueue(final List list) {
        OperatorOverrides.operatorQueue.clear();
        if (list != null) {
            final int size = list.size();
            if (size > 0) {
                for (int i = 0; i < size; ++i) {
                    try {
                        // Each element is unboxed as an Integer; codes that fromCode maps to null
                        // are skipped and duplicates are kept once, while a non-Integer element
                        // throws, is printed, and is skipped.
                        final CarrierType fromCode = CarrierType.fromCode((int) list.get(i));
                        if (fromCode != null && !OperatorOverrides.operatorQueue.contains(fromCode)) {
                            OperatorOverrides.operatorQueue.add(fromCode);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public static boolean hasPendingOperators() {
        return activeQueue != null && OperatorOverrides.activeQueue.size() > 0;
    }

    public static boolean isOperatorQueueEmpty() {
        return OperatorOverrides.operatorQueue == null || OperatorOverrides.operatorQueue.isEmpty();
    }

    public static Map getOverrides() {
        synchronized (OperatorOverrides.class) {
            // Returns a copy, or null rather than an empty map when there are no overrides.
            if (OperatorOverrides.overrides != null && OperatorOverrides.overrides.size() > 0) {
                final HashMap<Integer, Integer> m = new HashMap<Integer, Integer>();
                m.putAll(OperatorOverrides.overrides);
                return m;
            }
            return null;
        }
    }

    private static void refreshActiveQueue() {
        if (OperatorOverrides.pendingRefresh) {
            // Polling drains this copy, which leaves operatorQueue intact for the next refresh.
            activeQueue = new ConcurrentLinkedQueue(OperatorOverrides.operatorQueue);
            OperatorOverrides.pendingRefresh = false;
        }
    }
}
