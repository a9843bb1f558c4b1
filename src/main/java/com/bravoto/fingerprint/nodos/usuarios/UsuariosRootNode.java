/*
 * Root node of the users tree, labelled from the shared Bundle, with a right-arrow icon when
 * collapsed and a down-arrow icon when expanded. Its only context action selects every child
 * through the ExplorerManager in em. With the one-argument constructor em stays null and Select
 * All does nothing.
 */
package com.bravoto.fingerprint.nodos.usuarios;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.log4j.Logger;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;

public class UsuariosRootNode extends AbstractNode {

    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Public and set by the two-argument constructor; SelectAll reads it only when run, so an
     * ExplorerManager assigned later is still used.
     */
    public ExplorerManager em;

    private class SelectAll extends AbstractAction {

    UsuariosRootNode urn=null;

    private SelectAll(UsuariosRootNode aThis) {
        this.urn=aThis;
        putValue(AbstractAction.NAME,ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("SELECTALL"));
    }


    public void actionPerformed(ActionEvent e) {
        try {
            if (urn.em != null) {
                // Explorer listeners can veto the new selection with PropertyVetoException, and
                // the veto is then logged.
                urn.em.setSelectedNodes(urn.getChildren().getNodes());
            }
        } catch (PropertyVetoException ex) {
            logger.error("[SelectAll]:: Error obtenido: " + ex);
        }
    }
    }


    public UsuariosRootNode(Children children) {
        super(children);
        this.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIOS_"));
    }

    public UsuariosRootNode(Children children, ExplorerManager em) {
        super(children);
        this.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIOS_"));
        this.em=em;
    }

    public Action[] getActions(boolean context) {
        Action[] result = null;

        result = new Action[] {
                    new SelectAll(this)
                    };
        return result;

    }

    @Override
    public java.awt.Image getIcon(int type) {
        return org.openide.util.Utilities.loadImage( "com/bravoto/fingerprint/images/right-rectangle.png" );
    }

    @Override
    public java.awt.Image getOpenedIcon(int type) {
        return org.openide.util.Utilities.loadImage( "com/bravoto/fingerprint/images/down-rectangle.png" );
    }

}
