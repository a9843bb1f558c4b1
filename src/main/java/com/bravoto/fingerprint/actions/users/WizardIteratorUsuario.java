/*
 * Drives a NetBeans wizard for creating, editing or renaming a Usuario by building its panel
 * sequence and moving an index through it. The sequence always starts with Usuario2WizardPanel1
 * and ends with Usuario2WizardPanel4. Unless renaming, Panel2 follows Panel1, then Panel3 when
 * GrupoService returns groups and Panel31 when LectorService returns readers. The array is built
 * on the first getPanels call and then reused, so setEditando and setRenombrando only shape it if
 * they are called before that. nextPanel and previousPanel can jump two steps around Panel3,
 * depending on the Usuario that initialize's descriptor holds under "usuario".
 */
package com.bravoto.fingerprint.actions.users;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.wizards.usuarios.v2.Usuario2WizardPanel1;
import com.bravoto.fingerprint.wizards.usuarios.v2.Usuario2WizardPanel2;
import com.bravoto.fingerprint.wizards.usuarios.v2.Usuario2WizardPanel3;
import com.bravoto.fingerprint.wizards.usuarios.v2.Usuario2WizardPanel31;
import com.bravoto.fingerprint.wizards.usuarios.v2.Usuario2WizardPanel4;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;

public final class WizardIteratorUsuario implements WizardDescriptor.Iterator {

    /**
     * Position in the panel array; nextPanel and previousPanel throw NoSuchElementException
     * instead of moving past either end.
     */
    private int index;
    private WizardDescriptor.Panel[] panels;
    private WizardDescriptor wizardDesc;
    GrupoService srvGrp;
    LectorService srvLect;
    /**
     * Recomputed on every getPanels call, even after the array is cached, and read by the step
     * methods when they decide whether to skip Panel3.
     */
    boolean showGroupsPanel;
    boolean showReadersPanel;
    boolean bEditando=false;
    boolean bRename=false;

    
    /**
     * Must be called before navigating, because nextPanel and previousPanel read the "usuario"
     * property from this descriptor and cast it to Usuario.
     */
    public void initialize(WizardDescriptor wizard){
        this.wizardDesc = wizard;
    }

    private WizardDescriptor.Panel[] getPanels() 
    {
        // The services and both flags are refreshed on each call, so the flags follow the current
        // lists while the panel array below stays as it was first built.
        srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
        srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        List listaGrupos = srvGrp.findGrupoEntities();
        List listaLectores = srvLect.findLectorEntities();
        showGroupsPanel = false;
        showReadersPanel = false;
        if (listaGrupos != null && listaGrupos.size() > 0) showGroupsPanel = true;
        if (listaLectores != null && listaLectores.size() > 0) showReadersPanel = true;
  
        // Panels are built only once, and later calls return the same instances, so state held in
        // a panel survives moving back and forth.
        if (panels == null) {
            panels = getPanelsToShow(); 
            // A single step-name array, filled from each panel component's name, is given to every
            // panel so the wizard shows the same numbered step list on all of them.
            String[] steps = new String[panels.length];
            for (int i = 0; i < panels.length; i++) {
                Component c = panels[i].getComponent();
                // Default step name to component name of panel.
                steps[i] = c.getName();
                if (c instanceof JComponent) { // assume Swing components
                    JComponent jc = (JComponent) c;
                    // Marks which entry of the step list to highlight for this panel; for example,
                    // the third panel gets 2.
                    jc.putClientProperty("WizardPanel_contentSelectedIndex", Integer.valueOf(i));
                    jc.putClientProperty("WizardPanel_contentData", steps);
                    
                    jc.putClientProperty("WizardPanel_autoWizardStyle", Boolean.TRUE);
                    jc.putClientProperty("WizardPanel_contentDisplayed", Boolean.TRUE);
                    jc.putClientProperty("WizardPanel_contentNumbered", Boolean.TRUE);
                    
                }
            }
        }
        return panels;
    }
    
    /**
     * Computes its own local flags the same way getPanels does. Example: when not renaming, with
     * groups but no readers, the result is Panel1, Panel2, Panel3, Panel4. When renaming, it is
     * just Panel1 and Panel4.
     */
    private WizardDescriptor.Panel[] getPanelsToShow(){
        List listaGrupos = srvGrp.findGrupoEntities();
        List listaLectores = srvLect.findLectorEntities();
        boolean showGroupsPanel = false;
        boolean showReadersPanel = false;
        if (listaGrupos != null && listaGrupos.size() > 0) showGroupsPanel = true;
        if (listaLectores != null && listaLectores.size() > 0) showReadersPanel = true;
        
        List <WizardDescriptor.Panel> panelList = new ArrayList<WizardDescriptor.Panel>();
        // bEditando is passed only to the first and last panels.
        panelList.add( new Usuario2WizardPanel1(bEditando));
        //si estamos renombrando solo necesitamos el primer y el último panel:
        if (!bRename)
        {            
            panelList.add( new Usuario2WizardPanel2());
            if (showGroupsPanel)    panelList.add( new Usuario2WizardPanel3());
            if (showReadersPanel)   panelList.add( new Usuario2WizardPanel31());
        }
        panelList.add( new Usuario2WizardPanel4(bEditando));
        return panelList.toArray(new WizardDescriptor.Panel[0]);
    }

    @Override
    public WizardDescriptor.Panel current() 
    {
        return getPanels()[index];
    }

    @Override
    public String name() 
    {
        // index + 1 is added as numbers before the string concatenation, so index 0 of 5 panels
        // reads "1. from 5".
        return index + 1 + ". from " + getPanels().length;
    }

    @Override
    public boolean hasNext() 
    {
        return index < getPanels().length - 1;
    }

    @Override
    public boolean hasPrevious() 
    {
        return index > 0;
    }

    @Override
    public void nextPanel() 
    {
        if (!hasNext()) 
        {
            throw new NoSuchElementException();
        }
        // Skips Panel3 when the Usuario's soyUsuarioEspecial() is true. The cast runs only if the
        // earlier conditions hold. Example: with panels 1, 2, 3, 31, 4 and index 1, index becomes
        // 3 (Panel31). Without readers it also becomes 3, which lands on Panel4.
        if (((current() instanceof Usuario2WizardPanel2) && showGroupsPanel) && ((Usuario)wizardDesc.getProperty("usuario")).soyUsuarioEspecial())
        {
           index+=2; 
        }  
        else index++;
    }

    @Override
    public void previousPanel() {
          if (!hasPrevious())
          {
             throw new NoSuchElementException();
          }
          
          // Mirrors the skip in nextPanel: going back from Panel31 returns to Panel2 at index 1
          // instead of stopping on Panel3.
          if (((current() instanceof Usuario2WizardPanel31) && showGroupsPanel) && ((Usuario)wizardDesc.getProperty("usuario")).soyUsuarioEspecial())
          {
              index-=2;
          }
          else if (((current() instanceof Usuario2WizardPanel4) && !bRename && showGroupsPanel && !showReadersPanel) && ((Usuario)wizardDesc.getProperty("usuario")).soyUsuarioEspecial())
          {
              // With no readers panel, Panel4 sits right after Panel3, so going back two lands on
              // Panel2. The !bRename check matters because in rename mode Panel4 is at index 1,
              // and a jump of two would go below zero.
              index-=2;
          }
          else          
              index--;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        // nothing (YET)
    }
    @Override
    public void removeChangeListener(ChangeListener listener) {
        // nothing (YET)
    }
    /**
     * Takes effect on the panels only if called before the array is first built.
     */
    public void setEditando(boolean bEdit)
    {
        bEditando=bEdit;
        
    }
    /**
     * Called before the first getPanels call, this cuts the wizard down to Panel1 and Panel4.
     * previousPanel also reads this flag.
     */
    public void setRenombrando(boolean bRename){
        this.bRename = bRename;
    }
}
