/*
 * Subclass of FrmxDevice that adds no members, so it carries only the inherited name.
 */
package com.bravoto.core;

public class FrmxBlock extends FrmxDevice {

}
