/*
 * Empty class with no fields or methods.
 */
package com.bravoto.core;

public class FrmxIncidence {

}
