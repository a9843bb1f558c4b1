/*
 * Declares an empty public class with no fields or methods.
 */
package com.bravoto.core;

public class FrmxUser {

}
