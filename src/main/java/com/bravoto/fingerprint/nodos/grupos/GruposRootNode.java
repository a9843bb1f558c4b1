/*
 * Root node of the groups tree, titled from the bundle's Grupos entry, with a right-pointing icon
 * when closed and a down-pointing one when open.
 */
package com.bravoto.fingerprint.nodos.grupos;

import java.awt.Image;
import java.util.ResourceBundle;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.Utilities;

public class GruposRootNode extends AbstractNode {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    
    public GruposRootNode() {
        // With no children given, the node is a leaf and cannot be expanded.
        super(Children.LEAF);
        initName();
    }

    public GruposRootNode(Children children) {
        super(children);
        initName();
    }
	
    @Override
    public Image getIcon(int type) {
		return Utilities.loadImage("com/bravoto/fingerprint/images/right-rectangle.png");
    }

    @Override
    public Image getOpenedIcon(int type) {
    	return Utilities.loadImage("com/bravoto/fingerprint/images/down-rectangle.png");
    }
    
	private void initName() {
        setDisplayName (bundle.getString("Grupos"));
    }
	
}
