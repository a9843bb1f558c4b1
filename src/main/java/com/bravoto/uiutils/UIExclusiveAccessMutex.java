/*
 * Cannot be instantiated, because its only constructor is private.
 */
package com.bravoto.uiutils;

/**
 * Only its class object is used, as the lock that serializes exclusive UI work.
 */
public final class UIExclusiveAccessMutex {

    private UIExclusiveAccessMutex() {
    }
}
