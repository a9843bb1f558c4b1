/*
 * ChildFactory keyed by FingerReader; createKeys adds no keys and returns true, which signals that
 * key creation is complete.
 */
package com.bravoto.finger;

import com.bravoto.finger.api.FingerReader;

import java.util.List;

import org.openide.nodes.ChildFactory;

class FingerReaderChildFactory extends ChildFactory<FingerReader>{
    
    
    public FingerReaderChildFactory() {}
    
 
    @Override
    protected boolean createKeys(List<FingerReader> list) {
        
  
        
        return true;
    }
    
    
}
