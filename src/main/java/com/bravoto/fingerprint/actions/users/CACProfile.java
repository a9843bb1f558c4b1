/*
 * Pairs a CAC profile number with its name and renders it as "number - label". Four profile
 * numbers take a localized label from the finger Bundle instead of the stored name.
 */
package com.bravoto.fingerprint.actions.users;

import java.util.ResourceBundle;

public class CACProfile {
    int num;
    /**
     * Package-private with no getter, and used only by the default toString branch.
     */
    String name;

    public CACProfile(int num, String name) {
        this.num = num;
        this.name = name;
    }

    @Override
    public String toString() {
        String ret_value = "";
        // Example: num 3 with name "Day" gives "3 - Day", while 127 gives "127 - " plus the Bundle
        // text, whatever the name is.
        switch (num) {
            case 120:
                ret_value = num+" - " +ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Resetcapacity");
                break;
            case 125:
                ret_value =num+" - " +ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Super-userswithoutincidents");
                break;
            case 126:
                 ret_value = num+" - " +ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Super-userswithincidents");
                break;
            case 127:
                 ret_value = num+" - " +ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Userswithoutrestrictions");
                break;
            default:
                ret_value =num+" - " + name;
                break;
        }
        return ret_value;
    }

    /**
     * @return the num
     */
    public int getNum() {
        return num;
    }

    /**
     * @param num the num to set
     */
    public void setNum(int num) {
        // Changing num also changes which label toString picks.
        this.num = num;
    }


}
