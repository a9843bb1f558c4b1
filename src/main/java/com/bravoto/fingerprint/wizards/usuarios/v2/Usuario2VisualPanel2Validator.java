/*
 * Static checks that a user-editing wizard runs before it accepts a user's codes and fingerprints.
 * A keypad or proximity code is first checked for format: it must be a non-zero number of an
 * allowed length. Only a code that passes is sent to UsuarioService to find whether another user
 * already holds it, and an optional dialog can show the conflict. Fingerprint presence is judged
 * against the stored user's print count or the installation settings, and checkConfHuellasCodigos
 * combines that result with code validity. The static srvUsr field is shared by all callers and is
 * looked up again on every duplicate check.
 */
package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.utils.enums.TipoUsuario;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class Usuario2VisualPanel2Validator {
    /**
     * Set from CentralLookup at the start of each duplicate check, so it holds whatever the most
     * recent lookup returned; it is null until the first check runs.
     */
    private static UsuarioService srvUsr = null;
    /**
     * Together with the 9-digit length below, these are the only code lengths
     * codigoProximidadCorrecto accepts.
     */
    public static final int LONGITUD_CODIGO_PROXIMIDAD = 10;
    public static final int LONGITUD_CODIGO_PROXIMIDAD_BRAVOTO = 9;
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    public Usuario2VisualPanel2Validator(){

    }

    
    protected static boolean esConfigUsuarioEspecialValida(
            TipoUsuario tipoUsuario, String codigoTxt, byte[] finger1_byte
            ) {
        // Returns false only for this combination: a trade/unlock type that has a non-empty code
        // and a first fingerprint. A null or empty code, or a null fingerprint, yields true.
        // tipoUsuario must not be null.
        if (tipoUsuario.tradeOrUnlock() 
            && codigoTxt != null && !"".equals(codigoTxt) // salida usuario trade
            && finger1_byte != null //no puedo meter huella
        ) {
            return false;
        }
        return true;
    
    }
    
    /**
     * The no-arg constructor leaves both fields null. The duplicate checks always set duplicado to
     * a non-null Boolean, and they leave mensajeError null unless a conflict is found.
     */
    public static class ResultadoCodigoDuplicado {
        private Boolean duplicado;
        private String mensajeError;
        
        public ResultadoCodigoDuplicado(){
        
        }
        
        public ResultadoCodigoDuplicado(Boolean duplicado, String mensajeError){
            this.duplicado = duplicado;
            this.mensajeError = mensajeError;
        }

        public Boolean getDuplicado() {
            return duplicado;
        }

        public void setDuplicado(Boolean duplicado) {
            this.duplicado = duplicado;
        }

        public String getMensajeError() {
            return mensajeError;
        }

        public void setMensajeError(String mensajeError) {
            this.mensajeError = mensajeError;
        }
    
    }
    
    /* comprobar que el codigo de teclado es valido y que no está en uso por
    otro usuario*/
    protected static ResultadoCodigoDuplicado esCodTecladoDuplicado(
            String codTeclado, Integer idUsr, boolean bShowMsg){
        boolean bDuplicado = false;
        String s, usuarioDuplicidad = "";
        ResourceBundle bundlex = null;
        String messagePattern = null;
        String mensajeError = null;
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        
        // A malformed code skips the service call and comes back as not duplicate, so callers must
        // reject bad formats separately.
        boolean codigoProximidadCorrecto = 
        Usuario2VisualPanel2Validator.codigoTecladoCorrecto(codTeclado);
        if (codigoProximidadCorrecto) {
            usuarioDuplicidad = 
                srvUsr.esCodTecladoDuplicado(codTeclado, idUsr);
            // The service answers with a string naming the conflicting holder. An empty string
            // means the code is free.
            if (!"".equals(usuarioDuplicidad)) {
                bundlex = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
                s = "codigoTecladoDuplicado";
                messagePattern = bundlex.getString(s);
                // The pattern receives {0} = the code entered and {1} = the holder text returned
                // by the service.
                mensajeError = 
                    MessageFormat.format(messagePattern, new Object[]{codTeclado, 
                                                                    usuarioDuplicidad});
                // The message is built and returned whether or not the dialog is shown. bShowMsg
                // only controls the modal notification.
                if(bShowMsg){
                    NotifyDescriptor.Message msg = new NotifyDescriptor.Message(mensajeError);
                    DialogDisplayer.getDefault().notify(msg);
                }
                bDuplicado = true;
            }
        }
        ResultadoCodigoDuplicado resultado = new ResultadoCodigoDuplicado();
        resultado.setDuplicado(bDuplicado);
        resultado.setMensajeError(mensajeError);
        return resultado;
    }
    
    /* comprobar que el codigo de proximidad es valido y que no está en uso por
    otro usuario*/
    protected static ResultadoCodigoDuplicado esCodProximidadDuplicado(
            String codProximidad, Integer idUsr, boolean bShowMsg){
        boolean bDuplicado = false;
        String s, usuarioDuplicidad = "";
        ResourceBundle bundlex = null;
        String messagePattern = null;
        String mensajeError = null;
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        
        // Same flow as the keypad check, but with the proximity format rule and the service's
        // proximity lookup.
        boolean codigoProximidadCorrecto = 
        Usuario2VisualPanel2Validator.codigoProximidadCorrecto(codProximidad);
        if (codigoProximidadCorrecto) {
            usuarioDuplicidad = 
                srvUsr.esCodProximidadDuplicado(codProximidad, idUsr);
            if (!"".equals(usuarioDuplicidad)) {
                bundlex = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
                s = "codigoProximidadDuplicado";
                messagePattern = bundlex.getString(s);
                mensajeError = 
                    MessageFormat.format(messagePattern, new Object[]{codProximidad, 
                                                                    usuarioDuplicidad});
                if(bShowMsg){
                    NotifyDescriptor.Message msg = new NotifyDescriptor.Message(mensajeError);
                    DialogDisplayer.getDefault().notify(msg);
                }
                bDuplicado = true;
            }
        }
        ResultadoCodigoDuplicado resultado = new ResultadoCodigoDuplicado();
        resultado.setDuplicado(bDuplicado);
        resultado.setMensajeError(mensajeError);
        return resultado;
    }
    
    protected static boolean codigoProximidadCorrecto(String codigoProximidad) {
        boolean esCorrecto = false;
        boolean longitudCorrecta = false;
        boolean esNumero = false;
        int longitud = -1;
        
        // A null code leaves both flags false, so the method returns false.
        if (codigoProximidad != null) {
            longitud = codigoProximidad.length();
            longitudCorrecta = longitud == 
                LONGITUD_CODIGO_PROXIMIDAD_BRAVOTO || 
                longitud == LONGITUD_CODIGO_PROXIMIDAD;
            
            esNumero = isIntegerNumber(codigoProximidad);
            // Rejects an all-zero value of the right length. Example: "0000000000" has length 10
            // and is numeric, but it equals zero, so the result is false.
            if (esNumero && new BigInteger(codigoProximidad).compareTo(new BigInteger("0")) == 0) {
                return false;
            }
        }

        // Example: "123456789" → length 9, numeric, non-zero → true. "12345678a0" → not numeric →
        // false.
        esCorrecto = longitudCorrecta && esNumero;

        return esCorrecto;
       
 
    }

    
    
    /* algunas condiciones son comunes al finalizar y ninguno, 
        para los que se pueden finalizar...*/
    protected static boolean sonHuellasCorrectas(Ajustesinstalacion aji, TipoUsuario tipoUsuario, Usuario usuarioComoEstaEnBd, byte[] finger1_byte, byte[] finger2_byte){

        // The number of prints required depends on the prints already stored. With none stored (a
        // new user), the installation's template1 setting or a special user type requires only
        // finger1; otherwise both prints are required. With 1 stored, finger1 is required; with
        // any other non-zero count, both are required.
        boolean huellaOHuellasCorrectas = false;
        
        int numHuellasUsuarioEnBD = 0;
        // A null user counts as zero stored prints, so it takes the creation branch.
        if(usuarioComoEstaEnBd != null)
            numHuellasUsuarioEnBD = usuarioComoEstaEnBd.getNumHuellas();



        if(numHuellasUsuarioEnBD == 0){//alta
            //una ò dos segun ajis
            if(aji.getTemplate1Selected()){
                huellaOHuellasCorrectas = (finger1_byte != null);
            }else{
                if(tipoUsuario.isSpecial())
                    huellaOHuellasCorrectas = (finger1_byte != null);
                else
                    huellaOHuellasCorrectas = (finger1_byte != null && finger2_byte != null);
            }
        }else{//modificacion --> 
            // el número no depende de lo que haya en ajis, solo el tipo de validación y lo que haya en BD y lo que intenta guardar
            // su tipo podria haber cambiado, por eso utilizamos la BD
            if(numHuellasUsuarioEnBD == 1){
                // Example: a stored count of 1 with finger1 present and finger2 null gives true.
                // With a stored count of 2, the same input gives false.
                huellaOHuellasCorrectas = (finger1_byte != null);
            }else{//2
                huellaOHuellasCorrectas = (finger1_byte != null && finger2_byte != null);
            }
        }
        
        return huellaOHuellasCorrectas;
        
    }

    protected static boolean checkConfHuellasCodigos(String codigoTxt, boolean huellaOHuellasCorrectas, boolean codigoTecladoCorrecto, boolean codigoProximidadCorrecto, boolean checkProximidadSelected){
        boolean bValido = false;
        boolean codigoRelleno = false;

        // An empty string counts the same as null here, meaning no code was entered.
        if(codigoTxt != null && !"".equals(codigoTxt))
            codigoRelleno = true;

        if(checkProximidadSelected){
            // Because && binds tighter than ||, this reads (prints OK and (no code or valid code))
            // or valid code. A valid code is enough even without prints. Prints alone are enough
            // only when no code was typed. Example: prints OK with an invalid code "12" gives
            // false.
            bValido = (huellaOHuellasCorrectas && (!codigoRelleno || codigoProximidadCorrecto) || codigoProximidadCorrecto);
        }else{
            bValido = (huellaOHuellasCorrectas && (!codigoRelleno || codigoTecladoCorrecto) || codigoTecladoCorrecto);
        }

        return bValido;
    }
    

    protected static boolean codigoTecladoCorrecto(String codigoTeclado) {
        boolean esCorrecto = false;
        boolean longitudCorrecta = false;
        boolean esNumero = false;
        int longitud = -1;
        
        if (codigoTeclado != null) {
            longitud = codigoTeclado.length();
            // Keypad codes must be exactly 4 or 6 characters. Example: "1234" → true, "12345" →
            // false.
            longitudCorrecta = longitud == 4 || longitud == 6;
            
            esNumero = isIntegerNumber(codigoTeclado);

            // Example: "0000" has length 4 and is numeric, but it is zero, so it is rejected.
            if (esNumero && new BigInteger(codigoTeclado).compareTo(new BigInteger("0")) == 0) {
                return false;
            }

        }
        esCorrecto = longitudCorrecta && esNumero;

        return esCorrecto;

    }
    
    private static boolean isIntegerNumber(String value) {
        boolean bINumber = false;
        try {
            // Any parse failure, including NumberFormatException for "" or an exception on null,
            // is caught and reported as not numeric.
            new BigInteger(value);
            bINumber = true;
        } catch (Exception e) {
            bINumber = false;
        }
        return bINumber;
    }
    
}
