/*
 * Context action that exports the selected user nodes to an .xls spreadsheet. It asks for a target
 * file, adds the .xls extension if it is missing, and confirms overwriting an existing file. It
 * then writes the users to a temporary CSV under the APPDATA folder and fills a report compiled
 * from a bundled jrxml, with that CSV as its data source. The result is exported through
 * JRXlsExporter, the CSV is deleted and the spreadsheet is opened with the desktop's default
 * handler. A wait cursor is shown across the main windows meanwhile, and I/O or report errors are
 * logged.
 */
package com.bravoto.finger;

import com.bravoto.data.UtilData;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.log4j.Logger;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

public class ExportToExcel extends CookieAction {
    private final Logger logger = Logger.getLogger(this.getClass().getName());  

  protected int mode() {
     // MODE_ALL enables the action only when every selected node offers the cookie.
     return CookieAction.MODE_ALL;
  }

  protected Class<?>[] cookieClasses() {
      return new Class[]{FingerUserNode.class};
    }

  @Override
  protected boolean enable(Node[] arg0) {
    return true;
  }

    @Override
  protected void performAction(final Node[] activatedNodes) {
      JFileChooser chooser = new JFileChooser();
      FileNameExtensionFilter filter = new FileNameExtensionFilter(
          "Microsoft Excel File (.xls)", "xls");
      chooser.setFileFilter(filter);
      if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
          File f = chooser.getSelectedFile();
          String filename = f.getName();
          // For example, "users" becomes users.xls in the same folder, while "list.xls" is kept as
          // it is.
          if(filename.endsWith(".xls")){
            f = new File(f.getParentFile(), f.getName());
          }else{
              f = new File(f.getParentFile(), f.getName() + ".xls" );
          }

          // Si me piden confirmacion de sobreescritura de fichero
          if(f.exists()){
              // Modal YES/NO dialog with NO as the default choice.
              DialogDescriptor descriptor = new DialogDescriptor(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("archivoyaexistesobreescribir"),
    ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("archivoexistetitulo"), true, DialogDescriptor.YES_NO_OPTION, DialogDescriptor.NO_OPTION, null);
    DialogDisplayer.getDefault().createDialog(descriptor).setVisible(true);

    // Any answer other than YES, including closing the dialog, abandons the export.
    if (descriptor.getValue() == DialogDescriptor.YES_OPTION){
    } else {
       return;
    }
          }

          // f.toString() tiene el nombre del archivo que se seleccionó
          String dataFolder=null, fileNameCVS;
  try{
          dataFolder = System.getenv("APPDATA");
          // The temporary CSV is named by the current millis, e.g. 1700000000000.csv. If APPDATA
          // is unset, the path begins with "null/bravoto/". A folder that does not exist makes
          // FileWriter throw IOException, which is logged.
          fileNameCVS = dataFolder+"/bravoto/" + System.currentTimeMillis() + ".csv";
          // The wait cursor is queued first and cleared in finally, so it is reset on both success
          // and failure.
          setCursorGUI(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
          File fileCVS = exportarListadoCSV(activatedNodes, new File(fileNameCVS));

          // Builds the spreadsheet from the CSV just written, using its path string.
          printToExcel(f, fileNameCVS);

          Desktop.getDesktop().open(f);
      } catch (IOException ex) {
          logger.error("[ExportToExcel.performAction]:: Error= "+ex);
      } finally{
           // A null cursor makes each component use its parent's cursor again.
           setCursorGUI(null);
      }
  }
  }

  /**
   * The template is compiled from source on every export. JRException is wrapped in an
   * IOException, so performAction handles a single exception type.
   */
  private void printToExcel(File f, String name) throws IOException{
      try {
          // The report is filled with an empty parameter map, so all of its data comes from the
          // CSV.
          HashMap parameters = new HashMap();
          JasperReport report = JasperCompileManager.compileReport(
              this.getClass().getResourceAsStream("/com/bravoto/fingerprint/reports/wincomReport.jrxml"));


          JasperPrint print = JasperFillManager.fillReport(report, parameters,
                                                     getDataSource(name));
          OutputStream output = new FileOutputStream(f);

          JRXlsExporter exporterXLS = new JRXlsExporter();
          exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, print);
          exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, output);
          // All pages go to one sheet, numeric text becomes numeric cells, no white fill is added
          // and blank gaps between rows are removed.
          exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
          exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
          exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
          exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
          exporterXLS.exportReport();
          
          output.close();
          Desktop.getDesktop().open(f);
          File fileCVS = new File(name);
          // The temporary CSV is removed only when the export got this far. On an error it stays
          // in the folder.
          fileCVS.delete();
      } catch (IOException ex) {
          logger.error("[printToExcel.performAction]:: Error= "+ex);
          throw ex;
      } catch (JRException ex) {
          logger.error("[printToExcel.performAction]:: Error= "+ex);
          throw new IOException(ex);
      }

  }


 /**
  * Reads the CSV back as the report's data source. Fields are mapped to report fields by position
  * through the column names.
  */
 private static JRCsvDataSource getDataSource(String name) throws JRException  {
     // These seven names match the seven fields that exportarListadoCSV writes on each row.
     String colNames[]= {
         "N", "Name", "Code", "Profile", "Lift", "Fl", "Door"};

  JRCsvDataSource ds = new JRCsvDataSource(JRLoader.
      getLocationInputStream(name));

  // Records split on the platform line separator, as BufferedWriter.newLine() writes them.
  ds.setRecordDelimiter(System.lineSeparator());
  ds.setColumnNames(colNames);
       // Advances past the first record, the header row, so the report starts at the first user.
       ds.next();
 return ds;
 }

    /**
     * Writes one header line and then one comma-separated row per node. Fields are written as they
     * are, without quoting.
     */
    private File exportarListadoCSV(Node[] activatedNodes, File f) throws IOException{
        String coma=",";
        BufferedWriter bf=new BufferedWriter(new FileWriter(f));
        String cad = "N"+","+"Name"+","+"Code"+","+"Profile"+","+"Lift"+","+"Fl"+","+"Door"+"\n";
        bf.write(cad, 0, cad.length());
        bf.newLine();
        for (int i = 0; i < activatedNodes.length; i++) {
          // Each selected node is cast to UsuarioNode to reach its Usuario entity.
          UsuarioNode fru =(UsuarioNode)activatedNodes[i];
          Usuario usr = fru.getUsuario();
          String id=usr.getIdentificador()+"";
          String name=usr.getFullName();
          // Every row gets this same fixed profile value.
          String prof = "126";          
          // The default code is the ZeroFillString result for the id with width 9, followed by a
          // literal "0".
          String code=UtilData.ZeroFillString(id, 9)+"0";
          String codProx=usr.getCodigoProximidad();
          String codTeclado=usr.getCodigoTeclado();
          // A non-blank proximity code wins, otherwise a non-blank keypad code, otherwise the
          // default. For example, a proximity code of "  " and a keypad code of "1234" give
          // "1234".
          if(codProx!=null && !"".equals(codProx.trim())){
           code=codProx;
          }else if(codTeclado!=null && !"".equals(codTeclado.trim())){
           code=codTeclado;
          }
          StringBuilder sb= new StringBuilder();
          
          sb.append(id);
          sb.append(coma);
          sb.append(name);
          sb.append(coma);
          sb.append(code);
          sb.append(coma);
          sb.append(prof);
          sb.append(coma);
          // The Lift, Fl and Door columns are always left empty.
          sb.append(""); //LIFT
          sb.append(coma);
          sb.append(""); //FL
          sb.append(coma);
          sb.append(""); //DOOR
          String linea=sb.toString();
          bf.write(linea, 0, linea.length());
          sb.append("\n");
          // Each row ends with the platform separator, which matches the record delimiter that
          // getDataSource sets.
          bf.newLine();
        }
        bf.close();
        return f;
    }
  
  public String getName(){
    return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ExportExcellWincom");
   
  }
  
  public HelpCtx getHelpCtx() {
    return null;
  }

    /**
     * Applies the cursor to the projects tab, the main window and the users, reader network and
     * groups windows.
     */
    private void setCursor(Cursor cursor){
        WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(cursor);
        WindowManager.getDefault().getMainWindow().setCursor(cursor);
        UsuariosTopComponent.getDefault().setCursor(cursor);
        RedLectoresTopComponent.getDefault().setCursor(cursor);
        GruposTopComponent.getDefault().setCursor(cursor);
    }

    private void setCursorGUI(final Cursor cursor){
    // The cursor change is queued to the Swing event thread with invokeLater, where Swing
    // components are meant to be updated.
    SwingUtilities.invokeLater ( new Runnable() {
    public void run () {
      setCursor(cursor);
    }
  });

    }

}
