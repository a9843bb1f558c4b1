/*
 * Dialog that captures one fingerprint from the auxiliary reader named in the installation
 * settings and hands it to the caller as a byte array. Pressing the read button first checks that
 * the reader's section is enabled for the system's current COM ports. It then starts a protocol
 * worker for that reader and a one-second countdown timer. The timer polls the worker on the event
 * thread and stops either when a fingerprint appears or when the countdown runs out. The accept
 * button copies the worker's result into the dialog and hides it, after which getHuella returns
 * that array.
 */
package com.bravoto.fingerprint.windows.options;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.workers.ProtocolWorkers;
import com.bravoto.serial.NRJavaSerialUtils;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Diálogo para la lectura de huella del lector de huella dactilar.
 * 
 * Básicamente recoge la huella digital del lector de huella y la devuelve como byte[]
 */
public class DialogoLector extends javax.swing.JDialog {
    

    /**
     * Countdown timer of the current read; null until the first read, and cancelled and replaced
     * by each call to initTimerCount.
     */
    private Timer temporizadorCuentaatras=null;
    /**
     * Value returned by getHuella: reset to null when a read starts and filled only by the accept
     * button, from the worker's result.
     */
    private byte[] finger1_byte;
    /**
     * Installation settings supplying the auxiliary reader id and the connection string, used both
     * for the reader lookup and for choosing the protocol.
     */
    private Ajustesinstalacion aji;
    private FingerReaderProject proj;
    /**
     * Worker of the most recent read; replaced on every read click and polled by both the
     * countdown and the accept button.
     */
    private ProtocolWorkers.LectorHuellaWorker work1;
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    private final ResourceBundle loginModuleBundle = ResourceBundle.getBundle("com/galileo/netbeans/module/Bundle");


    /**
     * Constructor de la clase.
     * 
     * @param parent parent
     * @param modal modal
     */
    public DialogoLector(Frame parent, boolean modal){
        super(parent, modal);
        initComponents();
        // The lookups run after initComponents, so aji and proj are only needed once a button is
        // pressed, not while the layout is built.
        aji=CentralLookup.getDefault().lookup(Ajustesinstalacion.class);
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
    }


    private void initComponents() {//GEN-BEGIN:initComponents

        jPanel1 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        jLabelEstadoLecturaHuella = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel6 = new javax.swing.JLabel();
        hullaPrincipal1Panel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jPanel8 = new javax.swing.JPanel();
        imagen1 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        botonLeeFP1 = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();

        // Closing from the window frame disposes the dialog without copying the worker's result
        // into finger1_byte.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jPanel1.setLayout(new java.awt.BorderLayout());

        jLabelEstadoLecturaHuella.setFont(new java.awt.Font("Tahoma", 1, 11));
        jPanel6.add(jLabelEstadoLecturaHuella);

        jPanel6.add(jProgressBar1);

        jPanel6.add(jLabel6);

        // South strip: reading status, a progress bar that is indeterminate while the worker runs,
        // and the seconds-left label driven by initTimerCount.
        jPanel1.add(jPanel6, java.awt.BorderLayout.SOUTH);

        hullaPrincipal1Panel.setMaximumSize(new java.awt.Dimension(372, 264));
        hullaPrincipal1Panel.setPreferredSize(new java.awt.Dimension(372, 264));
        hullaPrincipal1Panel.setLayout(new java.awt.BorderLayout());

        jLabel2.setText(null);
        hullaPrincipal1Panel.add(jLabel2, java.awt.BorderLayout.NORTH);

        jPanel8.setBorder(javax.swing.BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jPanel8.setMaximumSize(new java.awt.Dimension(183, 264));
        imagen1.setFont(new Font("Tahoma", Font.BOLD, 24));
        imagen1.setIcon(new ImageIcon(getClass().getResource("/com/bravoto/fingerprint/wizards/usuarios/images/3558118429_15ffceff4e.jpg")));
        imagen1.setVerticalAlignment(SwingConstants.BOTTOM);
        imagen1.setVerticalTextPosition(SwingConstants.BOTTOM);
        jPanel8.add(imagen1);

        hullaPrincipal1Panel.add(jPanel8, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.GridLayout(2, 1));

        botonLeeFP1.setText(bundle.getString("DialogoLector.botonLeeFP1.text_2"));
        botonLeeFP1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                botonLeeFP1ActionPerformed(evt);
            }
        });

        jPanel2.add(botonLeeFP1);

        hullaPrincipal1Panel.add(jPanel2, java.awt.BorderLayout.SOUTH);

        jButton1.setText(bundle.getString("DialogoLector.jButton1.text_2"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        // BorderLayout gives PAGE_START precedence over NORTH, so jButton1 takes the top slot that
        // jLabel2 was added to.
        hullaPrincipal1Panel.add(jButton1, java.awt.BorderLayout.PAGE_START);

        jPanel1.add(hullaPrincipal1Panel, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

    private void botonLeeFP1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_botonLeeFP1ActionPerformed
        // The auxiliary reader is resolved from the settings on each click, so a changed reader id
        // or connection string takes effect on the next read.
        LectorService svrLect = CentralLookup.getDefault().lookup(LectorService.class);
        Lector l = svrLect.getLectorByIdYConStr(aji.getIdLectorAux(),aji.getConnectionString());

        //Comprobamos primero que el lector esté activo
        boolean lectorActivo = l.getIdSeccion().isEnabled(NRJavaSerialUtils.obtenerListaPuertosCOMSistema());
        
        // A reader whose section is disabled for the current set of COM ports is refused with a
        // message, and no worker or timer is started.
        if (!lectorActivo){
            //El lector auxiliar está desconectado. Rechazar lectura
            NotifyDescriptor nd = new NotifyDescriptor.Message(loginModuleBundle.getString("lectorAuxiliarPerteneceASeccionDesconectada"));
            DialogDisplayer.getDefault().notify(nd);
        }else{
            //El lector está activo. Se realiza la lectura.
            finger1_byte=null;
            // Button and image stay disabled until the countdown ends; the image is re-enabled on
            // success, the button only on timeout.
            botonLeeFP1.setEnabled(false);
            imagen1.setEnabled(false);
            jLabelEstadoLecturaHuella.setText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("PASE_EL_DEDO_POR_EL_LECTOR"));
            jLabelEstadoLecturaHuella.setVisible(true);

            // The protocol implementation is chosen from the connection string together with the
            // project version.
            Protocolo pro=ProtocolFactory.getProtocoloSegunVersion(aji.getConnectionString(),proj.getVersion());
            try {		
                    // The worker is created for this reader's id, with 1 as second argument; it
                    // must exist before initTimerCount runs, because every timer tick reads
                    // work1.getFinger1_byte().
                    work1= new ProtocolWorkers(pro, null).getLectorHuellaWorker(l.getId(), 1);
                    // Se inicia el temporizador de fin de tiempo de lectura
                    initTimerCount();		            
                    jProgressBar1.setIndeterminate(true);
                    work1.execute();
            } catch (Exception e){
                    jLabelEstadoLecturaHuella.setVisible(false);
                    // Se finaliza el temporizador
                    try{
                            // The timer may still be null if the failure came before
                            // initTimerCount ran; that exception is swallowed so the message below
                            // is still shown.
                            temporizadorCuentaatras.cancel();
                    }catch(Exception e1){}
                    NotifyDescriptor nd = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NoHayHuella"));
                    DialogDisplayer.getDefault().notify(nd);
            }
        }//FIN DE if (!lectorActivo)
    }


    /**
     * Accept button: copies whatever the worker holds, which is null if capture has not finished,
     * then hides the dialog so a modal show call returns. If no read has been started, work1 is
     * null, the exception is swallowed and the dialog stays open.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        try {
            finger1_byte=work1.getFinger1_byte();

            setVisible(false);
        }catch (Exception ew){}
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Seconds left in the countdown, kept across reads. A timeout leaves it at -1, so it is reset
     * to 8. A successful read stops it while still positive, so the next countdown starts from
     * that remaining value.
     */
    private int cnt=8;
    private void initTimerCount(){

        if (cnt<=0) {
            cnt=8;
        }

        try{
            // Cancels any previous countdown; on the first read the timer is null and the
            // exception is ignored.
            temporizadorCuentaatras.cancel();
        }catch(Exception e){

        }
        jLabel6.setVisible(true);
        // Runs on the event thread once per second. Starting from 8, the ticks show 8, 7 … 0 while
        // cnt drops to -1, and the tenth tick takes the else branch, so a read without a result
        // times out after about nine seconds.
        final Runnable doUpdateTimer = new Runnable() {

                public void run() {
                    if (cnt>=0) {
                            jLabel6.setText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("RESTAN_")+" "+cnt+" "+ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("_SEG."));
                            cnt--;
                            // Checked right after the decrement, so a result found on the tick
                            // showing 3 leaves cnt at 2.
                            if (work1.getFinger1_byte()!=null) {
                                jLabel6.setText("OK");
                                imagen1.setEnabled(true);
                                jProgressBar1.setIndeterminate(false);
                                jProgressBar1.setVisible(false);
                                jLabelEstadoLecturaHuella.setText("");
                                try{
                                        temporizadorCuentaatras.cancel();
                                }catch(Exception e){}
                                return;
                            }

                    } else {
                            // Timeout: clears the status, hides the progress bar and re-enables
                            // the read button so the user can try again; finger1_byte remains
                            // null.
                            jLabel6.setText("");
                            imagen1.setEnabled(false);
                            jProgressBar1.setIndeterminate(false);
                            jProgressBar1.setVisible(false);
                            jLabelEstadoLecturaHuella.setText("");
                            botonLeeFP1.setEnabled(true);
                            try{
                                    temporizadorCuentaatras.cancel();
                            }catch(Exception e){}
                    }
                }
            };

            // The java.util.Timer thread only queues doUpdateTimer on the AWT event queue, since
            // Swing components must be changed on that thread.
            TimerTask updateCursorTask = new TimerTask() {
                public void run() {
                    EventQueue.invokeLater(doUpdateTimer);

                }
            };

            temporizadorCuentaatras = new Timer();
            // First tick runs immediately, then one every 1000 ms at a fixed rate.
            temporizadorCuentaatras.scheduleAtFixedRate(updateCursorTask, 0 , 1000);	
    }
    

    /**
     * Indica la huella digital reconocida por el lector.
     * @return byte[]
     */
    public byte[] getHuella(){
        // Null until the accept button has copied a result, and null again once a new read starts.
        return this.finger1_byte;
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton botonLeeFP1;
    private javax.swing.JButton jButton1;
    private javax.swing.JPanel hullaPrincipal1Panel;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JLabel imagen1;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabelEstadoLecturaHuella;
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables

}
