/*
 * Queues a non-modal NetBeans information dialog onto the event dispatch thread and returns at
 * once.
 */
package com.bravoto.fingerprint.auxiliar.protocolo;

import java.awt.EventQueue;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Information notice shown without blocking the caller or the rest of the window system.
 */
public class NotifyUtil {

    /**
     * Shows the message in a non-modal dialog with the given title; it may be called from any
     * thread. The dialog goes away when its OK button is pressed, so clearOnClick has no further
     * effect.
     */
    public static void info(final String titulo, final String mensaje, boolean clearOnClick) {
        // invokeLater returns immediately, so the caller never waits. The dialog is built on the
        // event thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The false argument makes the dialog non-modal. OK is both the only option and
                // the default, with no button listener or help context.
                DialogDescriptor dd = new DialogDescriptor(mensaje, titulo, false,
                        new Object[]{DialogDescriptor.OK_OPTION}, DialogDescriptor.OK_OPTION,
                        DialogDescriptor.DEFAULT_ALIGN, null, null);
                dd.setMessageType(NotifyDescriptor.INFORMATION_MESSAGE);
                DialogDisplayer.getDefault().createDialog(dd).setVisible(true);
            }
        });
    }
}
