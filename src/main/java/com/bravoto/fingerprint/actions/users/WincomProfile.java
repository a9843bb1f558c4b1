/*
 * Pairs a profile number with a name and shows it as "number - text" in lists. Numbers 120, 125,
 * 126 and 127 take their text from the resource bundle; every other number uses the stored name.
 */
package com.bravoto.fingerprint.actions.users;

import java.util.ResourceBundle;

public class WincomProfile {

    int num;
    String name;

    public WincomProfile(int numero, String nombre){
        num = numero;
        name = nombre;
    }

    @Override
    public String toString(){
        // Example: num 125 gives "125 - " followed by the bundle text for
        // "Super-userswithoutincidents", while num 7 with name "A" gives "7 - A". For the four
        // bundle numbers the stored name is never shown.
        String ret_value = "";
        //Controlamos si tenemos que escribir el texto en otro idioma
        switch (num) {
            case 120:
                ret_value = num + " - " + (java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle")).getString("Resetcapacity");
                break;
            case 125:
                ret_value = num + " - " + (java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle")).getString("Super-userswithoutincidents");
                break;
            case 126:
                ret_value = num + " - " + (java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle")).getString("Super-userswithincidents");
                break;
            case 127:
                ret_value = num + " - " + (java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle")).getString("Userswithoutrestrictions");
                break;
            default:
                ret_value = num + " - " + name;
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
        this.num = num;
    }

}
