package com.bravoto.fingerprint.auxiliar.protocolo;

import com.bravoto.core.FrmxDriver;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.workers.ProtocolWorkers;

import java.util.ArrayList;
import java.util.List;

/**
 * Interfaz del protocolo de comunicación con el lector.
 * 
 */
public interface Protocolo {

	// Indica si el protocolo está bloqueado - necesita tratamiento multi-hilo
	public boolean isLocked();
	// Marca el protocolo como bloqueado o no - necesita tratamiento multi-hilo
	public void setLocked(boolean locked);
	// Obtiene el driver que implementa las transformaciones lógicas necesarias
	public FrmxDriver getDriver();
	// Obtiene el número de lectores por sección de la que se van añadiendo los usuarios en las listas	
	public int getNumReadersPorSeccion();
	// Activa un lector.
	public boolean tradeLector(int idLector, boolean activo) throws Exception;
    // Obtiene el estado de un lector
    public boolean statusQuery(int idLector);
	// Bloquea un lector
	public boolean bloquearLector(int idLector, boolean bloquear) throws Exception;
	// Desbloquea un lector
	public boolean desbloquearLector(int idLector, boolean activo) throws Exception;
	// Detecta un lector
	public Lector detectaLector(int idLector, boolean activo);
	// Guarda los parametros del lector
	public boolean guardarLector(Lector lec);
	// Envia usuarios a un lector
	public boolean anaydirUsuarioALector(Lector lector, Usuario usu, boolean forzar) throws Exception;
	// Borra un usuario en un lector
	public boolean borrarUsuarioDeLector(int nid, int idLector, int version);
	// Borra todos los usuarios en un lector
	public boolean borrarTodosUsuariosDeLector(Lector lec);
	// Sincroniza un lector
	public boolean sincronizaLector(Lector lec, List usuarios, ProtocolWorkers.SincronizarWorker worker);
	// Lee una huella del lector
	public byte[] readFinger(int idLector, int idSeccion) throws Exception;
	// Captura una huella del lector
	public ArrayList<byte[]> collectFinger(int idLector, int idSeccion) throws Exception;
	// Activa el zumbador para este lector
	public boolean buzz(int idLector);
	// Seguridad: anulación/restitución de acceso
	public void securityLector(Integer idLector, boolean anular);
	// Activa el modo incidencias
	public boolean activarIncidencias(java.util.List<Lector> lectores, boolean activar);
	// Borra una serie de usuarios de un lector
	public void borrarHuellasDeUsuarios(Lector lec, List<Usuario> usuarios) throws Exception;
	// Recupera los datos completos de una serie de usuarios que estan en un lector
	public void obtenerDatosDeUsuarios(Lector lec, List<Usuario> usuarios) throws Exception;

}
