/*
 * Registers with the NetBeans project system as a ProjectFactory. A folder counts as a
 * FingerReaderProject when it contains a frproject2 child; loadProject builds such a project and
 * marks it open. saveProject writes the project's settings to frproject2/frproject.properties. It
 * takes the Properties object from the project's lookup, overwrites its keys with the current
 * getter values and stores it, so the in-memory Properties and the file hold the same values
 * afterwards.
 */
package com.bravoto.finger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

@org.openide.util.lookup.ServiceProvider(service = ProjectFactory.class)
public class FingerReaderProjectSupport implements ProjectFactory   {
   
    
    /**
     * Marker folder name: its presence alone decides isProject, and it also holds the properties
     * file.
     */
    public static final String PROJECT_DIR = "frproject2";
    public static final String PROJECT_PROPFILE = "frproject.properties";


    public boolean isProject(FileObject projectDirectory) {
        return projectDirectory.getFileObject(PROJECT_DIR) != null;
    }

    /**
     * Returns null for folders that isProject rejects, which tells the project manager that this
     * factory does not handle them.
     */
    public Project loadProject(FileObject dir, ProjectState state) throws IOException {
        if (isProject(dir)) {
            FingerReaderProject p = new FingerReaderProject(dir, state);
            p.setOpened(true);
            return p;
        } else {
            return null;
        }
        
    }

    public void saveProject(Project project) throws IOException, ClassCastException {
        FileObject projectRoot = project.getProjectDirectory();
        // Looks up the relative path frproject2/frproject.properties under the project root.
        FileObject propertiesFile = projectRoot.getFileObject(PROJECT_DIR + "/" + PROJECT_PROPFILE);
        if (propertiesFile == null) {
            try {
                // createData also creates the frproject2 folder if it is absent. On any failure
                // propertiesFile stays null and the method returns without writing.
                propertiesFile = FileUtil.createData(projectRoot, PROJECT_DIR + "/" + PROJECT_PROPFILE);
            } catch (java.lang.Exception e) {
            }
            
        }
        if (propertiesFile != null){
            File f = FileUtil.toFile(propertiesFile);
            FileOutputStream fou = new FileOutputStream(f);
            
            // The project must be a FingerReaderProject whose lookup holds a Properties. Values
            // are turned into strings by concatenation with "", so a numeric 3 is stored as "3".
            Properties p = (Properties) project.getLookup().lookup(Properties.class);
            
            p.setProperty("name", ((FingerReaderProject)project).getName());
            p.setProperty("version", ((FingerReaderProject)project).getVersion() + "" );
            p.setProperty("incidencias", ((FingerReaderProject)project).getIncidencias() + "" );
            p.setProperty("isWincom", ((FingerReaderProject)project).getIsWincom() + "" );
            
            
            //Preferencias de Backup
            p.setProperty("backupBBDD", ((FingerReaderProject)project).getBackupBBDD() + "" );
            p.setProperty("periodoBackup", ((FingerReaderProject)project).getPeriodoBackup() + "" );
            p.setProperty("horaBackup", ((FingerReaderProject)project).getHoraBackup() + "" );
            p.setProperty("diaSemanaBackup", ((FingerReaderProject)project).getDiaSemanaBackup() + "" );
            p.setProperty("numDiaMesBackup", ((FingerReaderProject)project).getNumDiaMesBackup() + "" );
            p.setProperty("ordenDiaMesBackup", ((FingerReaderProject)project).getOrdenDiaMesBackup() + "" );
            p.setProperty("diaMesBackup", ((FingerReaderProject)project).getDiaMesBackup() + "" );
            p.setProperty("maxCopiasBackup", ((FingerReaderProject)project).getMaxCopiasBackup() + "" );
            

            

            // store writes the header line as a comment, followed by every key in the Properties,
            // including keys not set here.
            p.store(fou, "Bravoto Project Properties");
            
            fou.close();         

        }
        return ;

    }

    
}
