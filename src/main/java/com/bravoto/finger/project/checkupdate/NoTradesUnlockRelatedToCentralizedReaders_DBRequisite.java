/*
 * Check-only requisite that runs two queries over the project database and passes only when both
 * return no rows. One query looks for users linked to readers of clase 1 that have trade or unlock
 * set; the other looks for users with idenlector 4501 to 4505 that belong to any group. On failure
 * it builds an HTML message from localized bundle texts and shows it later on the Swing event
 * thread, and enforce does nothing. The static messageShown flag, together with blockMsg, lets a
 * caller suppress repeats of the dialog.
 */
package com.bravoto.finger.project.checkupdate;

import com.bravoto.finger.FingerReaderProject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class NoTradesUnlockRelatedToCentralizedReaders_DBRequisite implements DBRequisite {

	public NoTradesUnlockRelatedToCentralizedReaders_DBRequisite() {
	    super();
    }
	
	public static final String CHECK_STATEMENT = "select * from PROJECT.VISTA_USUARIO_LECTOR vul , PROJECT.LECTOR l, PROJECT.USUARIO u where "+
	"vul.USUARIO_ID=u.IDENTIFICADOR and vul.LECTOR_ID=l.IDLECTOR and clase=1 and (trade=1 or unlock=1) " ;

	public static final String CHECK__ESPECIALES_EN_GRUPO_STATEMENT = "select * from PROJECT.USUARIO us where idenlector in (4501,4502,4503,4504,4505) and exists(select * from PROJECT.USUARIO_X_GRUPO where usuario_identificador = us.identificador)" ;

	private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
	private boolean blockMsg = false;
	private FingerReaderProject project;

	/**
	 * Opens its own connection from the given project, runs the connection-based check and closes
	 * it in finally. blockMsg and project are stored first because getConnection and showMessage
	 * read them.
	 */
	public boolean check(FingerReaderProject project, boolean showMessages, boolean blockMsg) throws SQLException {
		this.blockMsg = blockMsg;
		this.project = project;
	       Connection con = getConnection();
	       boolean bCheck = true;
	       try {
	       		bCheck = check(con, showMessages);
	       } finally {
	       	if (con != null) con.close();
	       }
	       return bCheck;
	}
	
	private Connection getConnection() throws SQLException {
		Connection con = null;
		String connectionString =
		        this.project.getDatabaseFullPath();
		connectionString = "jdbc:derby:" + connectionString;
		con = DriverManager.getConnection(connectionString);
		return con;
	}
	
	@Override
    public boolean check(Connection con, boolean showMessages) throws SQLException {
		boolean showMsg = false;
		String msg, msgLectores = "", msgGrupos = "";
		boolean bOkLectores = checkTradeUnblockLectores(con);
		if(!bOkLectores){
			msgLectores = " - " + bundle.getString("lectoresCentralizadosNoPuedenTenerUsuariosTradeUnblock");
			showMsg = true;
		}
		boolean bOkGrupos = checkEspecialesEnGrupo(con);
		if(!bOkGrupos){
			msgGrupos = " - " + bundle.getString("gruposNoPuedesTenerUsuariosEspeciales");
			
			showMsg = true;
		}
		
		// Each failing part is " - " plus its text, and an empty string otherwise; if only the
		// group check fails, the result is "<html><br> - text</html>".
		msg = "<html>"+msgLectores+ "<br>" + msgGrupos + "</html>";
		if (showMsg)
			showMessage_enHiloGUI(msg);
		return !showMsg;
    }
		
	private boolean checkTradeUnblockLectores(Connection con) throws SQLException {
		
		boolean ok = false;
		ResultSet rs = null;
		Statement st = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(CHECK_STATEMENT);
			// No row means no conflicting user, so this part passes.
			ok = !rs.next();
		} finally {
			if (st != null) st.close();
			if (rs != null) rs.close();
		}
		return ok;
				
	}

	private boolean checkEspecialesEnGrupo(Connection con) throws SQLException {
		
		boolean ok = false;
		ResultSet rs = null;
		Statement st = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(CHECK__ESPECIALES_EN_GRUPO_STATEMENT);
			ok = !rs.next();
		} finally {
			if (st != null) st.close();
			if (rs != null) rs.close();
		}
		return ok;
				
	}

	@Override
    public void enforce(Connection con) throws SQLException {
		// Requisito solo de comprobación: no se corrige automáticamente
    }

	public static boolean messageShown = false;
	private void showMessage(String mensaje) {
		// Without blockMsg the flag is reset and the dialog always shows. With blockMsg the first
		// dialog sets the flag, and later ones are skipped until a call without blockMsg resets
		// it.
		if (!blockMsg) messageShown = false;
		if (!messageShown) {
			NotifyDescriptor.Message msg = new NotifyDescriptor.Message(mensaje);
			DialogDisplayer.getDefault().notify(msg);   
			if (blockMsg) messageShown = true;
		}
	}

	/**
	 * Deferred through invokeLater, so check returns before the dialog appears, and blockMsg is
	 * read when the task runs, not when it was queued.
	 */
	private void showMessage_enHiloGUI(final String msg) {
		
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                        showMessage(msg);
                }
        });
	}

}
