/*
 * Restores a project from a zip backup chosen by the user, replacing the project that is open.
 * actionPerformed drives the flow: it checks the archive with esCopiaValida, then tears down the
 * current project. vaciaWindows2 clears shared objects from CentralLookup and empties the windows,
 * then the database is shut down and the project folder deleted. Next it extracts the archive with
 * unzipFiles and loads and opens the folder that unzipFiles returns. Wait cursors and status text
 * are set at the start and reset before each return; doUnzip is a separate recursive extractor
 * that actionPerformed does not call.
 */
package com.bravoto.fingerprint.actions;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.FingerReaderProjectSupport;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.TipoincidenciaService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;

import org.apache.commons.io.FileUtils;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.ui.support.CommonProjectActions;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;

/**
 * Extends CallableSystemAction but leaves performAction empty; the restore runs only through
 * actionPerformed.
 */
public final class RestaurarCopiaSeguridad extends CallableSystemAction implements ActionListener {
    /**
     * Supplies the status and dialog texts; getName reads its label from a different bundle.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/fingerprint/actions/Bundle");
    public void actionPerformed(ActionEvent e) {
        // The wait cursor goes on the projects tab, found by its window id, and on the main
        // window; every branch below clears both with setCursor(null).
        WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        WindowManager.getDefault().getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        String d = bundle.getString("projectRestoreProcess");
        org.openide.awt.StatusDisplayer.getDefault().setStatusText(d, 1000);
        FileObject pro = null;
        JFileChooser fileChooser = new JFileChooser();
        int returnVal = fileChooser.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // Validation runs before anything is closed, so a rejected archive leaves the current
            // project untouched.
            if (!esCopiaValida(file)) {
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(this.bundle.getString("noProject"));
                DialogDisplayer.getDefault().notify(question);
                WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(null);
                WindowManager.getDefault().getMainWindow().setCursor(null);
                d = bundle.getString("endProjectRestoreProcess");
                org.openide.awt.StatusDisplayer.getDefault().setStatusText(d, 1000);
                return;
            }
            // The current project must be read here, before vaciaWindows2, because that method
            // removes it from CentralLookup.
            FingerReaderProject old = CentralLookup.getDefault().lookup(FingerReaderProject.class);
            if (old != null) {
                OpenProjects.getDefault().close(new Project[]{old});
                vaciaWindows2();
                // Order: services and windows are cleared first, then the database is shut down,
                // then the project is closed and deleted. The path is captured before
                // deleteProject so the Database folder can still be located afterwards.
                old.shutdownDatabase();
                CommonProjectActions.closeProjectAction().actionPerformed(e);
                FileObject oldPro = old.getProjectDirectory();
                try {
                    String path = oldPro.getPath();
                    old.deleteProject();
                    System.out.println("oldPro.getPath()=" + oldPro.getPath() + "/Database");
                    FileUtils.deleteDirectory(new File(path + "/Database"));
                }
                catch (IOException ex) {
                    // A failed deletion is only printed; the restore goes on to extraction.
                    ex.printStackTrace();
                }
            }
            // Entries are written relative to the process working directory; the returned path is
            // the project folder, or null or empty when extraction failed.
            String res = unzipFiles(file.getAbsolutePath());
            if (res == null || res.isEmpty()) {
                WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(null);
                WindowManager.getDefault().getMainWindow().setCursor(null);
                d = bundle.getString("endProjectRestoreProcess");
                org.openide.awt.StatusDisplayer.getDefault().setStatusText(d, 1000);
                return;
            }
            System.out.println("res=" + res);
            pro = FileUtil.toFileObject(new File(res));
            pro = FileUtil.toFileObject(new File(res));
            try {
                // Pauses two seconds before loading; an interruption is printed and loading still
                // proceeds.
                Thread.sleep(2000);
            }
            catch (InterruptedException ex) {
                Exceptions.printStackTrace(ex);
            }
            try {
                System.out.println("pro.is folder=" + pro.isFolder());
                // The ProjectState passed here only prints on markModified and notifyDeleted, so
                // neither event is acted on.
                FingerReaderProject proyecto = (FingerReaderProject)new FingerReaderProjectSupport().loadProject(pro, new ProjectState(){

                    @Override
                    public void markModified() {
                        System.out.println("mod");
                    }

                    @Override
                    public void notifyDeleted() throws IllegalStateException {
                        System.out.println("del");
                    }
                });
                // Opens without opening subprojects and makes the restored project the main one.
                OpenProjects.getDefault().open(new Project[]{proyecto}, false);
                OpenProjects.getDefault().setMainProject(proyecto);
            }
            catch (IOException ex) {
                // A load failure is printed; the finally block still resets the cursors and status
                // text.
                Exceptions.printStackTrace(ex);
            }
            finally {
                WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(null);
                WindowManager.getDefault().getMainWindow().setCursor(null);
                d = bundle.getString("endProjectRestoreProcess");
                org.openide.awt.StatusDisplayer.getDefault().setStatusText(d, 1000);
            }
        } else {
            // The chooser was cancelled or closed: nothing was changed, so only the cursors and
            // status are reset.
            WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(null);
            WindowManager.getDefault().getMainWindow().setCursor(null);
            d = bundle.getString("endProjectRestoreProcess");
            org.openide.awt.StatusDisplayer.getDefault().setStatusText(d, 1000);
        }
    }

	/**
	 * Extracts inputZip into destinationDirectory, flattening paths so each entry is written under
	 * its bare file name. Entries ending in .zip are recorded, and once the outer archive is
	 * closed each one is extracted recursively. An IOException on one entry is printed and the
	 * next entry is processed; failing to open the archive is thrown to the caller.
	 */
	public void doUnzip(String inputZip, String destinationDirectory) throws IOException {
		int BUFFER = 2048;
		List zipFiles = new ArrayList();
		File sourceZipFile = new File(inputZip);
		File unzipDestinationDirectory = new File(destinationDirectory);
		// mkdir creates only the last path level; each entry's parent is created with mkdirs
		// below.
		unzipDestinationDirectory.mkdir();
		// Open Zip file for reading
		ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
		// Create an enumeration of the entries in the zip file
		Enumeration zipFileEntries = zipFile.entries();
		// Process each entry
		while (zipFileEntries.hasMoreElements()) {
			// grab a zip file entry
			ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
			String currentEntry = entry.getName();
			File destFile = new File(unzipDestinationDirectory, currentEntry);
			// Rebuilding from getName drops the entry's folders: "a/b/c.txt" lands at
			// destinationDirectory/c.txt, and same-named files from different folders overwrite
			// each other.
			destFile = new File(unzipDestinationDirectory, destFile.getName());
			if (currentEntry.endsWith(".zip")) {
				zipFiles.add(destFile.getAbsolutePath());
			}
			// grab file's parent directory structure
			File destinationParent = destFile.getParentFile();
			System.out.println("flieDestinParents=" + destinationParent.getAbsolutePath());
			// create the parent directory structure if needed
			destinationParent.mkdirs();
			String basePath = destinationParent.getAbsolutePath();
			try {
				// Directory entries write no data; the folder is made from the entry name resolved
				// against the working directory, not against destinationDirectory.
				if (!entry.isDirectory()) {
					BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
					int currentByte;
					// establish buffer for writing file
					byte[] data = new byte[BUFFER];
					// write the current file to disk
					FileOutputStream fos = new FileOutputStream(destFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
					// read and write until last byte is encountered
					while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, currentByte);
					}
					dest.flush();
					dest.close();
					is.close();
				} else {
					basePath = basePath + "/" + entry.getName();
				File ff = new File(entry.getName());
					ff.mkdirs();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// The archive is closed before recursion; nested archives have already been written to
		// disk and are opened on their own.
		zipFile.close();
		Iterator iter = zipFiles.iterator();
		while (iter.hasNext()) {
			String zipName = (String) iter.next();
			// Each nested archive goes to destinationDirectory plus its recorded path with the
			// trailing ".zip" cut off.
			doUnzip(zipName, destinationDirectory + File.separatorChar + zipName.substring(0, 
					zipName.lastIndexOf(".zip")));
		}
	}
    
    /**
     * Extracts every entry of the archive at ruta to a path equal to its name, resolved against
     * the working directory. It returns the folder above frproject2, taken from the last entry.
     * Any exception yields null, and a FileNotFoundException also shows the noProject message.
     */
    private String unzipFiles(String ruta) {
        try {
            System.out.println("ruta=" + ruta);
            BufferedOutputStream dest = null;
            FileInputStream fis = new FileInputStream(ruta);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            System.out.println("paso 2");
            String ruta2 = "";
            zis = new ZipInputStream(new BufferedInputStream(fis));
            while ((entry = zis.getNextEntry()) != null) {
                ruta2 = entry.toString();
                System.out.println("Extracting: " + entry);
                byte[] data = new byte[1024];
                // Entry names need at least three ancestor levels: for "a/b/c" faux3 is null and
                // mkdirs throws NullPointerException, which the catch turns into null. "a/b/c/d"
                // is the shortest that passes.
                File f = new File(entry.toString());
                boolean crear = true;
                File faux = f.getParentFile();
                File faux2 = faux.getParentFile();
                File faux3 = faux2.getParentFile();
                // The results are ignored because mkdirs returns false for folders that already
                // exist, which is normal for the second entry in a folder.
                crear = faux3.mkdirs();
                crear = faux2.mkdirs();
                crear = faux.mkdirs();
                FileOutputStream fos = new FileOutputStream(f);
                dest = new BufferedOutputStream(fos, 1024);
                int count;
                // read returns -1 at the end of the current entry, not the end of the archive.
                while ((count = zis.read(data, 0, 1024)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
            // The last entry decides the result: "Backups/MiProyecto/frproject2/project.xml" has
            // frproject2 at index 19, so substring(0, 18) gives "Backups/MiProyecto", dropping the
            // separator too.
            return ruta2.substring(0, ruta2.lastIndexOf("frproject2") - 1);
        }
        catch (Exception e) {
            // Exact class-name comparison: subclasses of FileNotFoundException take the else
            // branch and are only printed.
            if (e.getClass().getName().equals(FileNotFoundException.class.getName())) {
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(this.bundle.getString("noProject"));
                DialogDisplayer.getDefault().notify(question);
            } else {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A copy is valid when its last entry lies in a frproject2 folder and every entry lies inside
     * the project folder that holds it.
     */
    private boolean esCopiaValida(File file) {
        String ultima = "";
        List<String> entradas = new ArrayList<String>();
        try {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                ZipEntry entry;
                byte[] data = new byte[1024];
                // Only entry names matter here; each entry's data is read and discarded, and
                // ultima ends as the last name.
                while ((entry = zis.getNextEntry()) != null) {
                    ultima = entry.toString();
                    entradas.add(ultima);
                    while (zis.read(data, 0, 1024) != -1) {
                    }
                }
            } finally {
                zis.close();
            }
            // An empty archive leaves ultima empty, giving -1; frproject2 at index 0 or 1 is
            // rejected too, so a prefix of at least two characters is required.
            if (ultima.lastIndexOf("frproject2") <= 1) {
                return false;
            }
            // For "Backups/MiProyecto/frproject2/x" this is the canonical
            // "<cwd>/Backups/MiProyecto" plus a separator. The separator keeps a sibling such as
            // "Backups/MiProyecto2/y" from matching as a prefix.
            String carpeta = new File(ultima.substring(0, ultima.lastIndexOf("frproject2"))).getCanonicalPath() + File.separator;
            for (String entrada : entradas) {
                // Names resolve against the same working directory unzipFiles writes to, so a name
                // like "Backups/MiProyecto/../../z" resolves outside the folder and fails.
                if (!new File(entrada).getCanonicalPath().startsWith(carpeta)) {
                    return false;
                }
            }
        } catch (IOException ex) {
            // An unreadable file or a failed path resolution counts as an invalid copy.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Empty: calling the action this way restores nothing.
     */
    public void performAction() {
    }

    public String getName() {
        // Reads the label from com/bravoto/finger/Bundle, not from the bundle held in the field.
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("CTL_RestaurarCopiaSeguridad");
    }

    public HelpCtx getHelpCtx() {
        // Returns null, so the action offers no help context.
        return null;
    }

    /**
     * Removes eight kinds of shared objects from CentralLookup, each only when registered, and
     * then empties five windows.
     */
    public static void vaciaWindows2()
    {
        LectorService ls = CentralLookup.getDefault().lookup(LectorService.class);
		if(ls != null)
			CentralLookup.getDefault().remove(ls);
		
		UsuarioService us = CentralLookup.getDefault().lookup(UsuarioService.class);
        if(us != null)
			CentralLookup.getDefault().remove(us);
		
		GrupoService gs = CentralLookup.getDefault().lookup(GrupoService.class);
		if(gs != null)
			CentralLookup.getDefault().remove(gs);
		
		IncidenciaService is = CentralLookup.getDefault().lookup(IncidenciaService.class);
		if(is != null)
			CentralLookup.getDefault().remove(is);
		
		SeccionService ss = CentralLookup.getDefault().lookup(SeccionService.class);
		if(ss != null)
			CentralLookup.getDefault().remove(ss);
		
		TipoincidenciaService tis = CentralLookup.getDefault().lookup(TipoincidenciaService.class);
		if(tis != null)
			CentralLookup.getDefault().remove(tis);
		
		// The project itself is removed as well, so after this call a lookup of
		// FingerReaderProject finds nothing.
		FingerReaderProject frp = CentralLookup.getDefault().lookup(FingerReaderProject.class);
		if(frp != null)
			CentralLookup.getDefault().remove(frp);
		
        NidsUsuarioService nus = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
        if(nus != null)
            CentralLookup.getDefault().remove(nus);
                
        // Each window is emptied in its own try, so a failure in one still lets the rest be
        // emptied.
        try {        
            GruposTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {        
            UsuariosTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {        
            UsuariosGrupoTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {        
            RedLectoresTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {        
            IncidenciasTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }      
    }
}
