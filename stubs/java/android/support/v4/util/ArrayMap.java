package android.support.v4.util;

import java.util.HashMap;

/**
 * Stand-in for the support library's ArrayMap: a plain Map (its compact array storage is not
 * needed here).
 */
public class ArrayMap<K, V> extends HashMap<K, V> {
}
