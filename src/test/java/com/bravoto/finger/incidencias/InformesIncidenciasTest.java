/*
 * Fills the incident and administrator-action report templates, in both their PDF and XLS
 * variants, from CSV files written in the panels' format, and checks the printed text. csv writes
 * the header and the rows to a new temporary file. llenar compiles a template and builds its
 * parameters from bundle keys. It gets the JRCsvDataSource from the panel's private static
 * getDataSourceHeaders and flattens every printed text element into one searchable string. A check
 * passes only if a row's fields come out uncut and in order.
 */
package com.bravoto.finger.incidencias;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.NbBundle;

import static org.junit.Assert.assertTrue;

/**
 * Los informes PDF y XLS de incidencias y de acciones de administrador, llenados con el origen de
 * datos de cada panel desde un CSV escrito como lo escribe el panel (cabecera del bundle, campos
 * separados por comas, una línea por fila de la tabla).
 */
public class InformesIncidenciasTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the bundle header line, then each row on its own line. System.nanoTime gives each
     * call a new file name, so the two files of one test never overwrite each other.
     */
    private File csv(String... filas) throws Exception {
        File f = new File(tmp.getRoot(), "inc" + System.nanoTime() + ".csv");
        BufferedWriter bf = new BufferedWriter(new FileWriter(f));
        // For both kinds of report, the header always comes from the AccionesAdminPanel.cvsHeader
        // key of the IncidenciasPanel bundle.
        String cad = NbBundle.getMessage(IncidenciasPanel.class, "AccionesAdminPanel.cvsHeader");
        bf.write(cad, 0, cad.length());
        bf.newLine();
        for (String linea : filas) {
            bf.write(linea, 0, linea.length());
            bf.newLine();
        }
        // Closing flushes the buffer; without it the data source could read an empty or partial
        // file.
        bf.close();
        return f;
    }

    /**
     * Returns the text of every JRPrintText of the filled report as List.toString, which joins
     * consecutive elements with ", " inside brackets. For example, elements "00:24" and "Apertura
     * de puerta" become "..., 00:24, Apertura de puerta, ...", which is why the expected rows put
     * ", " between fields.
     */
    private static String llenar(String plantilla, Class<?> panel, File csv, String... claves) throws Exception {
        HashMap parameters = new HashMap();
        for (String clave : claves) {
            // Each key becomes a report parameter whose value is that key's text in the
            // IncidenciasTopComponent bundle.
            parameters.put(clave, NbBundle.getMessage(IncidenciasTopComponent.class, clave));
        }
        // The invoke(null, ...) below requires this method to be static, and setAccessible lets
        // the test reach it even though it is not public.
        Method origen = panel.getDeclaredMethod("getDataSourceHeaders", String.class);
        origen.setAccessible(true);
        // The template is read from the classpath root under /com/bravoto/finger/reports/, not
        // relative to the panel's package.
        JasperReport report = JasperCompileManager.compileReport(panel.getResourceAsStream("/com/bravoto/finger/reports/" + plantilla));
        JasperPrint print = JasperFillManager.fillReport(report, parameters, (JRCsvDataSource) origen.invoke(null, csv.getPath()));
        List<String> textos = new ArrayList<String>();
        for (JRPrintPage pagina : print.getPages()) {
            for (JRPrintElement e : pagina.getElements()) {
                if (e instanceof JRPrintText) {
                    JRPrintText t = (JRPrintText) e;
                    String texto = t.getFullText();
                    // Keeps only the part that fits in the element, so a field cut off on the page
                    // loses its tail here and the row no longer matches.
                    if (texto != null && t.getTextTruncateIndex() != null) {
                        texto = texto.substring(0, t.getTextTruncateIndex());
                    }
                    textos.add(texto);
                }
            }
        }
        return textos.toString();
    }

    @Test
    public void losInformesMuestranCadaFilaCompleta() throws Exception {
        File incidencias = csv("15/12/2026,00:24,Apertura de puerta,Planta1 - Lector 1,Juanito Perez Gomez",
                "15/12/2026,00:25,Código no válido,Planta1 - Lector 2,-");
        for (String plantilla : new String[]{"incidenciasReport.jrxml", "incidenciasReportXLS.jrxml"}) {
            String textos = llenar(plantilla, IncidenciasPanel.class, incidencias,
                    "txtInci", "txtFecha", "txtHora", "txtEvt", "txtLect", "txtUsr", "txtPage");
            // The failure message carries the template name and all the printed texts, showing
            // which variant failed and what it printed.
            assertTrue(plantilla + textos, textos.contains("Listado de incidencias"));
            // The expected text starts at the hour, so the date is not part of this check for the
            // incident reports.
            assertTrue(plantilla + textos, textos.contains("00:24, Apertura de puerta, Planta1 - Lector 1, Juanito Perez Gomez"));
            assertTrue(plantilla + textos, textos.contains("00:25, Código no válido, Planta1 - Lector 2, -"));
        }

        // las observaciones llevan ';' en lugar de ',' como las deja el panel
        File acciones = csv("15/12/2026,00:16,Nuevo administrador,-,admin,idAdministrador=3;login=temp;nombre=Temporal");
        for (String plantilla : new String[]{"accionesAdministradorReport.jrxml", "accionesAdministradorReportXLS.jrxml"}) {
            String textos = llenar(plantilla, AccionesAdministradorPanel.class, acciones,
                    "txtAccAdm", "txtFecha", "txtHora", "txtEvt", "txtLect", "txtAdm", "txtPage");
            assertTrue(plantilla + textos, textos.contains(
                    "15/12/2026, 00:16, Nuevo administrador, -, admin, idAdministrador=3;login=temp;nombre=Temporal"));
        }
    }
}
