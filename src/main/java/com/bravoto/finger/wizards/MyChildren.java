/*
 * NetBeans ChildFactory subclass, using raw types, whose key creation always throws
 * UnsupportedOperationException, so it cannot populate any nodes.
 */
package com.bravoto.finger.wizards;

import java.util.List;

import org.openide.nodes.ChildFactory;

public class MyChildren extends ChildFactory {

    @Override
    protected boolean createKeys(List toPopulate) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
