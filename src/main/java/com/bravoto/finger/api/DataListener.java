/*
 * Callback interface whose one method signals that some data changed.
 */
package com.bravoto.finger.api;

public interface DataListener {

    public void dataChanged();
}
