package com.bravoto.fingerprint.windows.usuarios;

import com.bravoto.fingerprint.nodos.usuarios.UsuarioChildFactory;
import com.bravoto.fingerprint.nodos.usuarios.UsuariosRootNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.openide.nodes.Children;

import static org.junit.Assert.assertTrue;

/**
 * El listado PDF de la ventana de usuarios: los usuarios mostrados pasan al CSV temporal y de él,
 * con los parámetros del botón PDF, a usuariosReport.jrxml.
 */
public class InformeUsuariosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Usuario usuario(int id, String nombre, String apellidos, String tel, boolean trade) {
        Usuario usr = new Usuario(id);
        usr.setIdEnLector(id);
        usr.setSname(nombre);
        usr.setApellidos(apellidos);
        usr.setStel(tel);
        usr.setTrade(trade);
        usr.setUnlock(false);
        return usr;
    }

    @Test
    public void elListadoPdfRecibeLosUsuariosDeLaVentana() throws Exception {
        UsuariosTopComponent tc = new UsuariosTopComponent();
        List<Usuario> mostrados = Arrays.asList(usuario(1, "Ana", "Lopez", "", false),
                usuario(2, "Juanito", "Perez Gomez", "699999999", true));
        tc.getExplorerManager().setRootContext(new UsuariosRootNode(Children.create(new UsuarioChildFactory(mostrados), false)));

        String name = new File(tmp.getRoot(), System.currentTimeMillis() + ".csv").getPath();
        Method csv = UsuariosTopComponent.class.getDeclaredMethod("exportarListadoCSVHeader", String.class, boolean.class);
        csv.setAccessible(true);
        csv.invoke(tc, name, false);

        ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
        HashMap parameters = new HashMap();
        for (String clave : new String[]{"txtListado", "txtId", "txtIdLect", "txtNombre", "txtApellidos", "txtTlf", "txtTrade", "txtUnl", "txtPagina"}) {
            parameters.put(clave, bundle.getString(clave));
        }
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
                    if (texto != null && t.getTextTruncateIndex() != null) {
                        texto = texto.substring(0, t.getTextTruncateIndex());
                    }
                    textos.add(texto);
                }
            }
        }
        String todo = textos.toString();
        assertTrue(todo, todo.contains(bundle.getString("txtListado")));
        assertTrue(todo, todo.contains("1, 1, Ana, Lopez, , false, false"));
        assertTrue(todo, todo.contains("2, 2, Juanito, Perez Gomez, 699999999, true, false"));
    }
}
