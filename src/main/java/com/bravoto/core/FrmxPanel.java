/*
 * Subclass of FrmxDevice with no members of its own, only the inherited name.
 */
package com.bravoto.core;

public class FrmxPanel extends FrmxDevice {

}
