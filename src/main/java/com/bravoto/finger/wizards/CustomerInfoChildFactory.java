/*
 * Package-private class whose only constructor takes a string and ignores it.
 */
package com.bravoto.finger.wizards;

class CustomerInfoChildFactory {
	public CustomerInfoChildFactory(String tipoUser)
	{
		
	}
}
