package com.seldalio.common;

import java.io.Serializable;

/**
 * A saved payment card, as a row of the saved-cards list shows it.
 */
public class CreditCard implements Serializable {

    /**
     * The cards list compares this string to decide which row carries the tick.
     */
    public String maskedNumber;
    public String expiry;

    public CreditCard(String maskedNumber, String expiry) {
        this.maskedNumber = maskedNumber;
        this.expiry = expiry;
    }
}
