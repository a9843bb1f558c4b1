/*
 * Exports the selected user nodes to a single-sheet .xls workbook after a confirmation dialog.
 * performAction asks the question, then export lets the user pick a file, adds the .xls extension
 * when missing, and asks before overwriting an existing file. exportarListadoExcel writes a header
 * row from columnNames and one row per node through formaLineaUsuario. It then saves the workbook
 * and opens the file with the desktop's default application. As in the delete action, the menu
 * name is rebuilt from the count of UsuarioNode instances whenever the context lookup changes.
 */
package com.bravoto.fingerprint.actions.users;

import com.bravoto.finger.FingerUserNode;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.Desktop;
import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.log4j.Logger;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.actions.CookieAction;

import java.util.Base64;

public class ExportMultipleUsersActionCookie extends CookieAction implements LookupListener {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    //BUNDLE
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Sixteen header labels; their order must match the column indices 0 to 15 used in
     * formaLineaUsuario, or headers and data will be misaligned.
     */
    private final String[] columnNames = {"Nombre", 
        "Apellidos", 
        "Huella1", 
        "Huella2", 
        "Cod. Proximidad",
        "Cod. Teclado", 
        "Salida 1", 
        "Salida 2", 
        "Master1",
        "Master2",
        "Security",
        "Trade",
        "Unlock",
        "Caducidad",
        "Telefono",
        "Memo"
    };

    private Lookup context = null;         //contains the active nodes
    private Lookup.Result<UsuarioNode> lookupInfo;  //the result of the lookup
    private MessageFormat nameFormatter = null;      //formats name strings

    private String nameValue = null;                //stores the value of the name
    private String namePattern = null;              //to store the name's pattern

    @Override
    protected int mode() {
        return CookieAction.MODE_ALL;
    }

    @Override
    protected boolean enable(Node[] nodes) {
        // Always true, so the cookie and mode checks are not applied when deciding whether the
        // action is enabled.
        return true;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[]{FingerUserNode.class};
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        logger.debug("[ExportMultipleUsersActionCookie.performAction] entrada::");
        NotifyDescriptor.Confirmation question = null;
        // One node gets the singular question, any other count the plural; both share the same
        // title key.
        if (activatedNodes.length == 1) {
            question = new NotifyDescriptor.Confirmation(bundle.getString("exportUserQuestion"), bundle.getString("EXPORTAR_A_XLS.."), NotifyDescriptor.YES_NO_OPTION);
        } else {
            question = new NotifyDescriptor.Confirmation(bundle.getString("exportUsersQuestion"), bundle.getString("EXPORTAR_A_XLS.."), NotifyDescriptor.YES_NO_OPTION);
        }
        //Si contesta yes se exporta.     
        if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.YES_OPTION) {
            // Nothing is exported unless the answer is YES.
            export(activatedNodes);
            logger.debug("[ExportMultipleUsersActionCookie.performAction] retorna::");
        }
    }

    @Override
    public String getName() {
        return nameValue;
    }

    @Override
    protected boolean asynchronous() {
        // performAction, including the file chooser and dialogs, is run asynchronously rather than
        // on the calling thread.
        return true;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    private void init() {

        //create the name formatter
        namePattern = bundle.getString("exportUserActionName");
        nameFormatter = new MessageFormat(namePattern);

        //create the result from the lookup
        lookupInfo = context.lookupResult(UsuarioNode.class);

        //add this action as listener
        lookupInfo.addLookupListener((LookupListener) this);
        resultChanged(null);
    }

    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        Action theAction = null;
        theAction = super.createContextAwareInstance(actionContext);
        //initialize
        context = actionContext;
        // context must be assigned before init, which reads it to build the lookup result.
        init();

        return theAction;
    }

    //method which fires when selection changes
    @Override
    public void resultChanged(LookupEvent ev) {
        //format the name with the number of selected users
        Integer[] params = new Integer[1];
        // Argument 0 of the name pattern is the number of UsuarioNode instances currently in the
        // context.
        params[0] = lookupInfo.allInstances().size();
        nameValue = nameFormatter.format(params);
    }

    protected void export(Node[] activatedNodes) {
        logger.debug("[ExportMultipleUsersActionCookie.export] entrada::");
        logger.debug("[ExportMultipleUsersActionCookie.export] usuarios a exportar: " + activatedNodes.length);

        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Microsoft Excel File (.xls)", "xls"));
        // Cancelling the chooser ends the export silently.
        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            String filename = f.getName();
            // Names already ending in .xls are kept; otherwise the extension is appended, so
            // "report" becomes "report.xls" in the same folder. The check is case-sensitive.
            if (filename.endsWith(".xls")) {
                f = new File(f.getParentFile(), f.getName());
            } else {
                f = new File(f.getParentFile(), f.getName() + ".xls");
            }

            if (f.exists()) {
                // Modal yes/no dialog whose default is NO; any result other than YES, including
                // closing it, aborts without touching the file.
                DialogDescriptor descriptor = new DialogDescriptor(
                        ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("archivoyaexistesobreescribir"),
                        ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("archivoexistetitulo"),
                        true,
                        DialogDescriptor.YES_NO_OPTION,
                        DialogDescriptor.NO_OPTION,
                        null);
                Dialog dialog = DialogDisplayer.getDefault().createDialog(descriptor);
                dialog.setVisible(true);
                if (descriptor.getValue() != NotifyDescriptor.YES_OPTION) {
                    return;
                }
            }
            try {
                exportarListadoExcel(activatedNodes, f);
                // Opening the finished file is attempted only after a successful write; any
                // exception from writing or opening is only logged.
                Desktop.getDesktop().open(f);
            } catch (Exception ex) {
                logger.error("[ExportToExcel.performAction]:: Error= " + ex);
            }
        }
    }

    private void exportarListadoExcel(Node[] activatedNodes, File f) throws Exception {
        // Opening and closing a stream creates the file, or truncates an existing one, before jxl
        // writes to it.
        new FileOutputStream(f.getAbsolutePath()).close();
        WritableWorkbook workbook = Workbook.createWorkbook(f);
        WritableSheet sheet = workbook.createSheet("excellSheet", 0);
        creaCabeceras(sheet);
        for (int i = 0; i < activatedNodes.length; i++) {
            UsuarioNode usuNode = (UsuarioNode) activatedNodes[i];
            // Rows start at 1 because row 0 holds the headers; node i goes to row i + 1.
            formaLineaUsuario(sheet, usuNode, i + 1);
        }
        // The sheet contents reach the file only at write(); a WriteException from close is
        // printed, while other exceptions propagate to export.
        workbook.write();
        try {
            workbook.close();
        } catch (WriteException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    private void creaCabeceras(WritableSheet sheet) throws Exception {
        for (int i = 0; i < columnNames.length; i++) {
            Label label = new Label(i, 0, columnNames[i]);
            sheet.addCell(label);
        }
    }

    private void formaLineaUsuario(WritableSheet sheet,
            UsuarioNode usuNode,
            int nLinea) throws Exception {

        Usuario usr = usuNode.getUsuario();
        String name = usr.getSname();
        String apellidos = usr.getApellidos();
        // Both a null surname and the literal text "null" become an empty cell.
        if (apellidos == null || "null".equals(apellidos)) {
            apellidos = "";
        }
        String huella1 = "";
        String huella2 = "";
        String codProx = usr.getCodigoProximidad();
        String codTeclado = usr.getCodigoTeclado();
        // Output types are written through toString; the code expects both to be non-null.
        String salida1 = usr.getHuella1Tipo().toString();
        String salida2 = usr.getHuella2Tipo().toString();
        String master1 = "0";
        String master2 = "0";
        String security = "0";
        String trade = "0";
        String unlock = "0";
        String caducidad = usr.getValidoHastaString();
        String telefono = usr.getStel();
        String memo = usr.getSmemo();

        if (usr.getBfinger1() != null) {
            // Raw template bytes become MIME Base64, broken into lines of at most 76 characters;
            // 100 bytes give 136 characters split 76 + 60.
            huella1 = Base64.getMimeEncoder().encodeToString(usr.getBfinger1());
        }
        if (usr.getBfinger2() != null) {
            huella2 = Base64.getMimeEncoder().encodeToString(usr.getBfinger2());
        }

        if (usr.soyMaster1()) {
            master1 = "1";
        }

        //4502 es el identificador en lector del master 2
        if (usr.getIdEnLector() == 4502) {
            master2 = "1";
        }
        // These Boolean fields may be null; null counts as false and leaves the cell at "0".
        if (usr.getSecurity() != null && usr.getSecurity()) {
            security = "1";
        }
        if (usr.getTrade() != null && usr.getTrade()) {
            trade = "1";
        }
        if (usr.getUnlock() != null && usr.getUnlock()) {
            unlock = "1";
        }

        // Every cell is written as a text label, so flags and dates appear as strings in column
        // order 0 to 15.
        sheet.addCell(new Label(0, nLinea, name));
        sheet.addCell(new Label(1, nLinea, apellidos));
        sheet.addCell(new Label(2, nLinea, huella1));
        sheet.addCell(new Label(3, nLinea, huella2));
        sheet.addCell(new Label(4, nLinea, codProx));
        sheet.addCell(new Label(5, nLinea, codTeclado));
        sheet.addCell(new Label(6, nLinea, salida1));
        sheet.addCell(new Label(7, nLinea, salida2));
        sheet.addCell(new Label(8, nLinea, master1));
        sheet.addCell(new Label(9, nLinea, master2));
        sheet.addCell(new Label(10, nLinea, security));
        sheet.addCell(new Label(11, nLinea, trade));
        sheet.addCell(new Label(12, nLinea, unlock));
        sheet.addCell(new Label(13, nLinea, caducidad));
        sheet.addCell(new Label(14, nLinea, telefono));
        sheet.addCell(new Label(15, nLinea, memo));
    }

}
