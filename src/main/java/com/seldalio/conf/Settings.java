package com.seldalio.conf;

import com.seldalio.common.CreditCard;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's saved settings; DefaultSettings loads and stores the one instance.
 */
public class Settings implements Serializable {

    public String buddy_phone = "";
    public String buddyName = "";
    public boolean buddyArriveText;
    public boolean buddyCompleteText;
    /**
     * CreditCard is Serializable too, so the cards are written along with the other fields.
     */
    public ArrayList<CreditCard> creditCards = new ArrayList<>();
}
