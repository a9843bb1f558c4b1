/*
 * Shows one serial driver as a leaf node in an explorer tree, with a property sheet, a display
 * name and a status icon. The constructor subscribes the node to ownership events on the driver's
 * port. Each event triggers an icon refresh, so getIcon is read again and switches between red
 * when the port is owned and green when it is free. The driver is held both in the public field
 * and in the node's lookup, and createSheet reads it back from the lookup.
 */
package com.bravoto.comm.serial;

import com.bravoto.core.FrmxDriver;
import com.bravoto.driver.FrmxDriverSerial;

import gnu.io.CommPortOwnershipListener;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;

public class SerialNodeDriver extends AbstractNode implements CommPortOwnershipListener {

    public FrmxDriverSerial driver;

    /**
     * Any driver that is not a FrmxDriverSerial fails the cast with ClassCastException, after the
     * superclass constructor has already run.
     */
    public SerialNodeDriver(FrmxDriver driver) {
        super(Children.LEAF, Lookups.singleton(driver));
        this.driver = (FrmxDriverSerial) driver;
        
        this.driver.getPortIdentifier().addPortOwnershipListener(this);
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();

        FrmxDriver obj = getLookup().lookup(FrmxDriver.class);
        try {
            // A null setter name makes each property read-only. If any of the three getter names
            // is absent, the NoSuchMethodException skips every put below, so the sheet still
            // receives the set but with no properties in it.
            Node.Property nameProp = new PropertySupport.Reflection(obj, String.class, "getType", null);
            Node.Property baudrate = new PropertySupport.Reflection(obj, int.class, "getbaudrate", null);
            Node.Property owner = new PropertySupport.Reflection(obj, String.class, "getOwner", null);
            
            nameProp.setName("Tipo");
            baudrate.setName("Baudrate");
            owner.setName("Propietario");
            nameProp.setDisplayName(ResourceBundle.getBundle("com/bravoto/comm/serial/Bundle").getString("TIPO"));
            baudrate.setDisplayName(ResourceBundle.getBundle("com/bravoto/comm/serial/Bundle").getString("BAUDRATE"));
            owner.setDisplayName(ResourceBundle.getBundle("com/bravoto/comm/serial/Bundle").getString("PROPIETARIO"));
            
            set.put(nameProp);
            set.put(baudrate);
            set.put(owner);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        sheet.put(set);
        return sheet;
    }

    @Override
    public Image getIcon(int type) {
        if (driver.getPortIdentifier().isCurrentlyOwned()){
            return Utilities.loadImage("com/bravoto/comm/serial/bullet_red.png");
        } else {
            return Utilities.loadImage("com/bravoto/comm/serial/bullet_green.png");
        }
    }

    @Override
    public String getDisplayName() {
        return driver.getUniqueIdentifier();
    }

    public Action[] getActions(boolean popup) {
        // An empty array gives the node no context-menu actions.
        return new Action[0];
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    @Override
    public void ownershipChange(int ev) {
        // Every ownership event refreshes the owned/free icon
        switch (ev) {
            default:
                fireIconChange();
        }
    }

    /**
     * Action labelled Liberar that closes the enclosing node's driver.
     */
    public final class LiberarAction extends AbstractAction{

        public LiberarAction() {
            putValue(NAME, "Liberar");
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                driver.close();
            } catch (Exception ex) {
            }
        }
    }
}
