/*
 * Declares an empty package-private class with only a no-argument constructor.
 */
package com.bravoto.finger.protocol;

class FingerExistsError
{

    public FingerExistsError()
    {
    }
            
}
