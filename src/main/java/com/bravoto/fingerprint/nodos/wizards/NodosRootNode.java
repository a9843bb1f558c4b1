/*
 * Acts as the root tree node over the given children. It takes its display name from the
 * lectores_usuario key of the com/bravoto/finger/Bundle resource bundle. It shows a right-pointing
 * image when collapsed and a down-pointing image when expanded.
 */
package com.bravoto.fingerprint.nodos.wizards;

import java.awt.Image;
import java.util.ResourceBundle;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.Utilities;

public class NodosRootNode extends AbstractNode {

	public NodosRootNode(Children children) {
		super(children);
		ResourceBundle mybundle=ResourceBundle.getBundle("com/bravoto/finger/Bundle");
		setDisplayName(mybundle.getString("lectores_usuario"));
	}
	@Override
	public Image getIcon(int type) {
		return Utilities.loadImage("com/bravoto/fingerprint/images/right-rectangle.png");
	}

	@Override
	public Image getOpenedIcon(int type) {
		return Utilities.loadImage("com/bravoto/fingerprint/images/down-rectangle.png");
	}
}
