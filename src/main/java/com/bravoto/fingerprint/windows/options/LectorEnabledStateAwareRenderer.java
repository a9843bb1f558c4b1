package com.bravoto.fingerprint.windows.options;

import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.persistence.projects.Lector;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer del componente JList para los lectores. Coloca en cursiva y *gris* los lectores auxiliares de las secciones desconectadas.
 */
public class LectorEnabledStateAwareRenderer implements ListCellRenderer {
    
    private DeviceDetector dd = null;
    public static final String COLOR_DESACTIVADO="#7F7F7F";
    
    /**
     * Constructor.
     */
    public LectorEnabledStateAwareRenderer() {
        dd = CentralLookup.getDefault().lookup(DeviceDetector.class);
    }
    

    /**
     * implementa el método de la interfaz. Coloca en cursiva y *gris* los lectores auxiliares de las secciones.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        
        Component renderComponent = null;
        Lector readerToRepresent = null;
        
        // The detector is looked up on every render, so the one fetched in the constructor is
        // always replaced before use.
        dd = CentralLookup.getDefault().lookup(DeviceDetector.class);        
        // Every list element must be a Lector, or this cast fails.
        readerToRepresent = (Lector) value;
        
        boolean readerEnabled = true;

        // A reader without a section is always shown as enabled. Otherwise its section decides,
        // based on the detector's list of system ports.
        if (readerToRepresent.getIdSeccion()!=null)
            readerEnabled = readerToRepresent.getIdSeccion().isEnabled(dd.getListaPuertosSistema());
        
        String componentText = "";
        
        if (readerEnabled) {
            componentText = readerToRepresent.getNombre();
        } else {
            
            //El lector no está disponible por la sección a la que pertenece. Se muestra el lector con un estado de deshabilitación
            componentText = "<html><font color='"+COLOR_DESACTIVADO+"'><i>"+readerToRepresent.getNombre() +"</i>"+"</font></html>";
        } 
        renderComponent = getSetUpComponent(componentText, list, isSelected);
    
        return renderComponent;
    }
    
    
    /**
     * Retorna el componente a mostrar.
     * 
     * @param text texto del item
     * @param list jlist
     * @param isSelected si es seleccionado
     * @return Component
     */
    protected Component getSetUpComponent(String text, JList list, boolean isSelected) {
        
        JLabel renderComponent = null;

         // The @JLabel implements its own render and painting rules.
        renderComponent = new JLabel(text);
        // Setting the label to be opaque to render the background

        renderComponent.setOpaque(true);

        // The list's selection colours are applied, but the grey font colour inside HTML text
        // still overrides the foreground of a selected row.
        if (isSelected) {
            renderComponent.setBackground(list.getSelectionBackground());
            renderComponent.setForeground(list.getSelectionForeground());
        } else {
            renderComponent.setBackground(list.getBackground());
            renderComponent.setForeground(list.getForeground());
        }
        return renderComponent;
    }
}
