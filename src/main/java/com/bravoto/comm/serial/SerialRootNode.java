/*
 * Root explorer node for the serial port list. It wraps whatever children it is given and shows a
 * localized title and a fixed icon. Its property sheet offers the RXTX Java library version and
 * the native library version.
 */
package com.bravoto.comm.serial;

import gnu.io.RXTXVersion;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

public class SerialRootNode extends AbstractNode{

    /**
     * The bundle is loaded once for the class, while getDisplayName looks it up again on each
     * call.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/comm/serial/Bundle");

    public SerialRootNode(Children kids) {
        super(kids);
        setIconBaseWithExtension("com/bravoto/fxl/ip/drive_network.png");
    }

    @Override
    public String getDisplayName() {
        return ResourceBundle.getBundle("com/bravoto/comm/serial/Bundle").
                getString("PUERTOS_SERIE_DISPONIBLES");
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();

        // Each read-only property takes a programmatic name, a value type, a display name from the
        // bundle and an empty short description. The value is fetched on every getValue call
        // rather than stored.
        Node.Property vProp = new PropertySupport.
                ReadOnly("version", String.class, bundle.getString("Version_RXTX"), "") {

                    @Override
                    public Object getValue() throws IllegalAccessException, InvocationTargetException {
                        return RXTXVersion.getVersion();
                    }
                };

        Node.Property vPropNative = new PropertySupport.
                ReadOnly("nativev", String.class, bundle.getString("Native_Version"), "") {

                    @Override
                    public Object getValue() throws IllegalAccessException, InvocationTargetException {
                        return RXTXVersion.nativeGetVersion();
                    }
                };

        set.put(vProp);
        set.put(vPropNative);

        sheet.put(set);
        return sheet;
    }
}
