/*
 * A single shared AbstractLookup backed by an InstanceContent, so add and remove change what
 * lookup by type returns to every caller of getDefault.
 */
package com.bravoto.fingerprint.negocio.services;

import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Program-wide lookup: services, the main project, the logged-in administrator, the
 * installation settings and shared components are added here and found by type.
 */
public class CentralLookup extends AbstractLookup {

    /**
     * Created once, when the class loads. The private constructor makes this the only instance.
     */
    private static final CentralLookup DEFAULT = new CentralLookup(new InstanceContent());
    private final InstanceContent content;

    private CentralLookup(InstanceContent content) {
        super(content);
        this.content = content;
    }

    public static CentralLookup getDefault() {
        return DEFAULT;
    }

    public void add(Object instance) {
        content.add(instance);
    }

    public void remove(Object instance) {
        content.remove(instance);
    }
}
