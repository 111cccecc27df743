/*
 * Serializable base bean with helpers that format numeric strings to one or two decimals,
 * returning zero text for null or empty input.
 */
package com.wt.friends.pro;

import java.io.Serializable;
import java.text.DecimalFormat;

public class ProBean implements Serializable {
    public String StringFormatToOne(String origin) {
        if (origin == null || origin.isEmpty()) {
            return "0.0";
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0.0");
        // Rounds with DecimalFormat's default half-even mode and the default locale separator, so
        // "3.14159" gives "3.1". Non-numeric text throws NumberFormatException.
        return decimalFormat.format(Double.valueOf(origin));
    }

    public String StringFormatToTwo(String origin) {
        if (origin == null || origin.isEmpty()) {
            return "0.00";
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        return decimalFormat.format(Double.valueOf(origin));
    }
}
