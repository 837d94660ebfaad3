/*
 * Orders strings naturally with one shared comparator that walks both strings in step, comparing
 * digit runs by numeric value and other characters by char code, so "a9" sorts before "a10".
 */
package com.pelnenix.util;

import java.util.Comparator;

/**
 * Compares strings so that runs of digits compare by their numeric value: 1 < 2 < 10 < 11.
 */
public final class NaturalOrderComparator {

    public static final Comparator<String> NUMERICAL_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            int i = 0;
            int j = 0;
            while (i < a.length() && j < b.length()) {
                char ca = a.charAt(i);
                char cb = b.charAt(j);
                if (Character.isDigit(ca) && Character.isDigit(cb)) {
                    int endA = i;
                    while (endA < a.length() && Character.isDigit(a.charAt(endA))) {
                        endA++;
                    }
                    int endB = j;
                    while (endB < b.length() && Character.isDigit(b.charAt(endB))) {
                        endB++;
                    }
                    // BigInteger keeps runs of any length from overflowing; runs of equal value
                    // but different leading zeros, such as "007" and "7", compare equal and
                    // scanning continues after them.
                    int result = new java.math.BigInteger(a.substring(i, endA)).compareTo(new java.math.BigInteger(b.substring(j, endB)));
                    if (result != 0) {
                        return result;
                    }
                    i = endA;
                    j = endB;
                } else {
                    if (ca != cb) {
                        return ca - cb;
                    }
                    i++;
                    j++;
                }
            }
            // One string is used up, so the one with more characters left sorts later, e.g. "ab"
            // before "abc"; equal remainders give 0.
            return (a.length() - i) - (b.length() - j);
        }
    };

    private NaturalOrderComparator() {
    }
}
