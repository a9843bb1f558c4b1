/*
 * Package-private marker interface with no members, implemented by FingerNode.
 */
package com.bravoto.finger;

interface FingerNodeInterface {
}
