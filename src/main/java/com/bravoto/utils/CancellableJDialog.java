/*
 * Swing dialog tied to a parent Frame, leaving each concrete subclass to define how
 * cancel(boolean) behaves.
 */
package com.bravoto.utils;

import java.awt.Frame;

import javax.swing.JDialog;

public abstract class CancellableJDialog extends JDialog {

    public CancellableJDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * Cancelar la operación en curso.
     */
    public abstract void cancel(boolean askUser);

}
