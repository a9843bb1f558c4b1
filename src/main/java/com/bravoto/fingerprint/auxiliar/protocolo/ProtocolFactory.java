/*
 * Keeps one shared Protocolo per connection string and protocol version, in two static maps every
 * caller sees. getProtocol and the getProtocoloSegunVersion overloads look in the map for the
 * requested version and, on a miss, build and store a Protocolo1Impl or Protocolo2Impl, so later
 * calls with the same string reuse that instance and its driver. connectProtocol does the same for
 * version 2 and also opens the driver. removeProtocol and removeAllProtocols drop entries, so the
 * next lookup builds a fresh instance.
 */
package com.bravoto.fingerprint.auxiliar.protocolo;

import com.bravoto.fingerprint.persistence.projects.Seccion;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Clase que se encarga de generar la clase que implementa el Protocolo según la version especificada.
 * 
 */
public class ProtocolFactory {

    // Keys: cadena de conexión  Values: Protocolo
    public static HashMap<String, Protocolo> protocolos1 = new HashMap<String, Protocolo>();
    /**
     * The key is only the connection string, so two sections sharing one string share one
     * instance, which keeps the section id of whichever section created it first.
     */
    public static HashMap<String, Protocolo> protocolos2 = new HashMap<String, Protocolo>();

    /**
     * Versions other than 1 and 2 leave both maps unchanged; for version 2 the stored protocol's
     * driver is closed before its entry is removed.
     */
    public static void removeProtocol(Seccion s, int vers) {

        if (vers == 1) {
            protocolos1.remove(s.getConectionString());
        } else if (vers == 2) {
            protocolos2.get(s.getConectionString()).getDriver().close();
            protocolos2.remove(s.getConectionString());
        }
    }

    public static void removeAllProtocols() {

        // Each loop only calls get while iterating the key set, so the maps are not modified
        // during iteration; each map is cleared only after all its drivers are closed.
        Set<String> set1 = protocolos1.keySet();

        for (String string : set1) {
            protocolos1.get(string).getDriver().close();
        }

        protocolos1.clear();
 
        Set<String> set2 = protocolos2.keySet();

        for (String string : set2) {
            protocolos2.get(string).getDriver().close();
        }

        protocolos2.clear();
    }

    /*
     * Returns an instance of one of the implementations of the protocol
     */
    public static Protocolo getProtocol(Seccion s, int vers) {
        Protocolo prt = null;

        try {
            // A section without a connection string cannot be used as a key, so it gets null and
            // nothing is cached.
            if (s.getConectionString() == null) {
                return null;
            }

            // Only versions 1 and 2 are handled; any other version returns the initial null.
            if (vers == 1) {
                prt = protocolos1.get(s.getConectionString());

                if (prt == null) {
                    prt = new Protocolo1Impl(s.getConectionString(), s.getIdSeccion().intValue());
                    protocolos1.put(s.getConectionString(), prt);
                } 
            } else if (vers == 2) {
                prt = protocolos2.get(s.getConectionString());

                if (prt == null) {
                    prt = new Protocolo2Impl(s.getConectionString(), s.getIdSeccion().intValue());

                    if (prt != null) {
                        protocolos2.put(s.getConectionString(), prt);
                    }
                } 
            }

            return prt;
            
        } catch (Exception e) {
            // Any exception, including one thrown by a constructor, reaches the caller as null,
            // and nothing is stored in the map.
            return null;
        }
    }

    /**
     * Obtiene el protocolo según la versión de protocolo
     * @param s sección del lector
     * @param version versión del protocolo
     * @return el protocolo para esa sección, null si no existe o si hay algún error
     */
    public static Protocolo getProtocoloSegunVersion(Seccion s, int version){
        try{
            // getProtocol already turns its own failures into null, so this overload returns null
            // for a missing connection string, an unknown version or a failed construction.
            return ProtocolFactory.getProtocol(s,version);
        }catch(Exception e){
            org.openide.NotifyDescriptor d = new org.openide.NotifyDescriptor.Message(
                java.util.ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle").getString("Error_Conexion"));
            org.openide.DialogDisplayer.getDefault().notify(d);
            return null;
    }
    }

    /**
     * For callers that only have a connection string: on a miss, version 1 is built from the
     * string alone and version 2 with section id 1. If a constructor throws, prt stays null, the
     * connection error dialog is shown and null is returned.
     */
    public static Protocolo getProtocoloSegunVersion(String connStr, int vers) {
        Protocolo prt = null;
        
        try {
            
            if (vers == 1) {                
                prt = protocolos1.get(connStr);
                
                if (prt == null) {
                    prt = new Protocolo1Impl(connStr);
                    protocolos1.put(connStr, prt);
                }                
            } else if (vers == 2) {
                prt = protocolos2.get(connStr);
                
                if (prt == null) {
                    prt = new Protocolo2Impl(connStr, 1);
                    protocolos2.put(connStr, prt);
                }                
            }            
        } catch (Exception e) {
            org.openide.NotifyDescriptor d = new org.openide.NotifyDescriptor.Message(
            java.util.ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle").getString("Error_Conexion"));
        org.openide.DialogDisplayer.getDefault().notify(d);
        }
        
        return prt;
    }
    
    /**
     * Conecta el protocolo
     * @param s sección del lector
     * @param vers versión del protocolo
     * @return el protocolo para esa sección, null si no existe o si hay algún error
     */
    public static Protocolo connectProtocol(Seccion s, int vers) {
        Protocolo prt = null;

        try {
            if (s.getConectionString() == null) {
                return null;
            }            

            // Only version 2 is handled here; for any other version prt stays null and null is
            // returned.
            if (vers == 2) {

                prt = protocolos2.get(s.getConectionString());

                if (prt == null) {
                    prt = new Protocolo2Impl(s.getConectionString(), s.getIdSeccion().intValue());

                    if (prt != null) {
                        protocolos2.put(s.getConectionString(), prt);
                    }
                } 
                
                // A failed connect is only printed, so the caller still receives the cached
                // protocol, possibly unconnected, and it stays in the map for the next attempt.
                try {
                    if (!prt.getDriver().isConnected()) {
                        prt.getDriver().connect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return prt;
        } catch (Exception e) {
            return null;
        }
    }
}
