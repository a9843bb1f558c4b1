/*
 * Checks the export report end to end: the private exportarListadoCSV of ExportToExcel writes a
 * CSV from UsuarioNodes, the private getDataSource reads it back, and wincomReport.jrxml is
 * compiled and filled from it. Both private methods are reached by reflection. The filled report's
 * texts are joined into one string and searched for each user's row, so the test checks what the
 * sheet shows rather than the CSV itself. The project is added to CentralLookup before each test
 * and removed after.
 */
package com.bravoto.finger;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.LocalFileSystem;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.assertTrue;

/**
 * Exportación Wincom: el CSV que escribe la acción llena wincomReport.jrxml, con un usuario por
 * fila y el código que le toca.
 */
public class ExportToExcelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FingerReaderProject proyecto;

    /** Los nodos de usuario toman el proyecto principal de CentralLookup. */
    @Before
    public void proyectoPrincipal() throws Exception {
        // PROJECT_DIR must exist inside obra before the project is built on it.
        tmp.newFolder("obra", FingerReaderProjectSupport.PROJECT_DIR);
        LocalFileSystem lfs = new LocalFileSystem();
        lfs.setRootDirectory(tmp.getRoot());
        proyecto = new FingerReaderProject(lfs.getRoot().getFileObject("obra"), new ProjectState() {
            @Override
            public void markModified() {
            }

            @Override
            public void notifyDeleted() {
            }
        });
        CentralLookup.getDefault().add(proyecto);
    }

    @After
    public void quitarProyecto() {
        // Removing it keeps a stale project out of CentralLookup for later tests.
        CentralLookup.getDefault().remove(proyecto);
    }

    /**
     * The same number is used as both the id and the reader id.
     */
    private static Usuario usuario(int id, String nombre, String apellidos, String prox, String teclado) {
        Usuario usr = new Usuario(id);
        usr.setIdEnLector(id);
        usr.setSname(nombre);
        usr.setApellidos(apellidos);
        usr.setCodigoProximidad(prox);
        usr.setCodigoTeclado(teclado);
        return usr;
    }

    /** Los textos tal como quedan en la hoja, cortados si no caben en su celda. */
    static List<String> textos(JasperPrint print) {
        List<String> textos = new ArrayList<String>();
        for (JRPrintPage pagina : print.getPages()) {
            for (JRPrintElement e : pagina.getElements()) {
                if (e instanceof JRPrintText) {
                    JRPrintText t = (JRPrintText) e;
                    String texto = t.getFullText();
                    // getTextTruncateIndex is null when the text fitted and the cut point
                    // otherwise; a null full text is added as null.
                    if (texto != null && t.getTextTruncateIndex() != null) {
                        texto = texto.substring(0, t.getTextTruncateIndex());
                    }
                    textos.add(texto);
                }
            }
        }
        return textos;
    }

    @Test
    public void elInformeWincomRecibeCadaUsuarioConSuCodigo() throws Exception {
        // SystemAction.get returns the shared instance of the action, on which the private method
        // is invoked.
        ExportToExcel accion = SystemAction.get(ExportToExcel.class);
        // Three cases: keypad code only, both proximity and keypad codes, and a blank proximity
        // code with an empty keypad code and no surname.
        Node[] nodos = {
            new UsuarioNode(usuario(1, "Juanito", "Perez Gomez", null, "1234"), null),
            new UsuarioNode(usuario(2, "Ana", "Lopez", "778899", "5678"), null),
            new UsuarioNode(usuario(3, "Luis", null, " ", ""), null)};
        // Time-based file name inside the temporary folder.
        File csv = new File(tmp.getRoot(), System.currentTimeMillis() + ".csv");
        Method escribir = ExportToExcel.class.getDeclaredMethod("exportarListadoCSV", Node[].class, File.class);
        escribir.setAccessible(true);
        // invoke wraps anything the method throws, so a write failure surfaces as
        // InvocationTargetException.
        escribir.invoke(accion, nodos, csv);

        Method origen = ExportToExcel.class.getDeclaredMethod("getDataSource", String.class);
        origen.setAccessible(true);
        JasperReport report = JasperCompileManager.compileReport(
                ExportToExcel.class.getResourceAsStream("/com/bravoto/fingerprint/reports/wincomReport.jrxml"));
        // getDataSource is static, hence the null receiver; the report is filled with no
        // parameters.
        JasperPrint print = JasperFillManager.fillReport(report, new HashMap(), (JRCsvDataSource) origen.invoke(null, csv.getPath()));

        // The list's toString joins texts with a comma and a space, which is the separator the
        // assertions search for.
        String todo = textos(print).toString();
        // The failure message is the whole text, so a mismatch shows what the report actually
        // held.
        assertTrue(todo, todo.contains("1, Juanito Perez Gomez, 1234, 126, , , "));
        // el de proximidad gana al de teclado
        assertTrue(todo, todo.contains("2, Ana Lopez, 778899, 126, "));
        // sin códigos: el identificador con ceros a la izquierda y un 0 final
        assertTrue(todo, todo.contains("3, Luis, 0000000030, 126, "));
    }
}
