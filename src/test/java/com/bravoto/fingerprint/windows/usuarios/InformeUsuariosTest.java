/*
 * Checks the users' PDF report from the CSV the users window writes: it writes a header line and
 * two users to a file, gets the window's CSV data source, and fills the compiled
 * usuariosReport.jrxml with it and with the report texts from the application bundle. It then
 * gathers the text shown in every text element of the printed pages and checks that the title and
 * both user rows appear. The window is created without running its constructor, and only
 * getDataSourceHeaders is called on it.
 */
package com.bravoto.fingerprint.windows.usuarios;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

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

import static org.junit.Assert.assertTrue;

/**
 * El listado PDF de la ventana de usuarios: el CSV temporal de los usuarios mostrados llena
 * usuariosReport.jrxml con el origen de datos y los parámetros del botón PDF.
 */
public class InformeUsuariosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void elListadoPdfRecibeLosUsuariosDeLaVentana() throws Exception {
        // CSV temporal como lo escribe exportarListadoCSVHeader: cabecera fija y una línea por
        // usuario mostrado (identificador, id en lector, nombre, apellidos, teléfono, trade, unlock)
        File f = new File(tmp.getRoot(), System.currentTimeMillis() + ".csv");
        BufferedWriter bf = new BufferedWriter(new FileWriter(f));
        for (String linea : new String[]{"Id,IdEnLectores,Nombre, Apellidos,Telefono,Trades,Unlock",
            "1,1,Ana,Lopez,,false,false", "2,2,Juanito,Perez Gomez,699999999,true,false"}) {
            bf.write(linea, 0, linea.length());
            bf.newLine();
        }
        bf.close();
        String name = f.getPath();

        // getDataSourceHeaders no usa el estado de la ventana; su constructor necesita el
        // sistema de ventanas y de proyectos de la aplicación
        Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
        Object factoria = rf.getMethod("getReflectionFactory").invoke(null);
        Constructor<?> c = (Constructor<?>) rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                .invoke(factoria, UsuariosTopComponent.class, Object.class.getDeclaredConstructor());
        Object tc = c.newInstance();

        ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
        HashMap parameters = new HashMap();
        // Each key must exist in the bundle; getString throws MissingResourceException for a
        // missing one.
        for (String clave : new String[]{"txtListado", "txtId", "txtIdLect", "txtNombre", "txtApellidos", "txtTlf", "txtTrade", "txtUnl", "txtPagina"}) {
            parameters.put(clave, bundle.getString(clave));
        }
        // getDataSourceHeaders is private, so it is called through reflection with setAccessible.
        Method origen = UsuariosTopComponent.class.getDeclaredMethod("getDataSourceHeaders", String.class);
        origen.setAccessible(true);
        JasperReport report = JasperCompileManager.compileReport(
                UsuariosTopComponent.class.getResourceAsStream("/com/bravoto/fingerprint/reports/usuariosReport.jrxml"));
        JasperPrint print = JasperFillManager.fillReport(report, parameters, (JRCsvDataSource) origen.invoke(tc, name));

        List<String> textos = new ArrayList<String>();
        for (JRPrintPage pagina : print.getPages()) {
            for (JRPrintElement e : pagina.getElements()) {
                if (e instanceof JRPrintText) {
                    JRPrintText t = (JRPrintText) e;
                    String texto = t.getFullText();
                    // When a text was truncated in the layout, only the part before the truncate
                    // index is kept, so the checks see what the page really shows.
                    if (texto != null && t.getTextTruncateIndex() != null) {
                        texto = texto.substring(0, t.getTextTruncateIndex());
                    }
                    textos.add(texto);
                }
            }
        }
        // List.toString joins the texts with ", ", so a row whose fields print as consecutive text
        // elements reads "1, 1, Ana, Lopez, , false, false"; the empty phone gives ", , ".
        String todo = textos.toString();
        assertTrue(todo, todo.contains(bundle.getString("txtListado")));
        assertTrue(todo, todo.contains("1, 1, Ana, Lopez, , false, false"));
        assertTrue(todo, todo.contains("2, 2, Juanito, Perez Gomez, 699999999, true, false"));
    }
}
