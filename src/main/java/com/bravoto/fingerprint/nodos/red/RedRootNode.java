package com.bravoto.fingerprint.nodos.red;

import com.bravoto.fingerprint.actions.secciones.NuevaSeccionAction;

import java.util.ResourceBundle;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.Utilities;

/**
 *  Nodo raíz del árbol de la red de lectores del proyecto. Tiene un nombre
 *  y la acción asociada para generar nuevas secciones en nuestro proyecto.
 */
public class RedRootNode extends AbstractNode
{
  private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");

  /**
   * The root's only context action creates a new section. Its children come entirely from the
   * caller.
   */
  public RedRootNode(Children children)
  {

        super(children);
        setDisplayName(bundle.getString("redLectores"));

    }

    @Override
    public java.awt.Image getIcon(int type) {

        // The type argument is ignored, so the same image serves every icon size. The opened icon
        // differs only to show expansion.
        return Utilities.loadImage( "com/bravoto/fingerprint/images/right-rectangle.png");

    }

    @Override
    public java.awt.Image getOpenedIcon(int type) {

        return Utilities.loadImage( "com/bravoto/fingerprint/images/down-rectangle.png");

    }



    public Action[] getActions(boolean arg0)
    {

            Action [] result = new Action[]{
                    new NuevaSeccionAction(),
                };

            return result;

    }
}
