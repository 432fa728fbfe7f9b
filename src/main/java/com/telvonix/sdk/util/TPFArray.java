/*
 * Linear search of a String array for a value, matching null entries to a null value.
 */
package com.telvonix.sdk.util;

/**
 * 数组工具
 */
public class TPFArray {

    /**
     * @return true if the array holds an element equal to value; false for a null array
     */
    public static boolean contain(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (String item : array) {
            // equals is called only on a non-null item, so {"a", null} contains null but never
            // throws.
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
