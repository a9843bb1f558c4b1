/*
 * Maps the admin catalog's tipoaccionadministrador table, where each row pairs an integer key with
 * a name of at most 45 characters. The class also carries integer constants 1 to 24. The key is
 * not generated, so callers set it. toString returns just the name, while getSnapShot renders
 * every instance field as name=value text.
 */
package com.bravoto.fingerprint.persistence.admin;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@Entity
@Table(name = "tipoaccionadministrador", catalog = "admin", schema = "")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Tipoaccionadministrador.findAll", query = "SELECT t FROM Tipoaccionadministrador t"),
    @NamedQuery(name = "Tipoaccionadministrador.findByIdTipoAccionAdministrador", query = "SELECT t FROM Tipoaccionadministrador t WHERE t.idTipoAccionAdministrador = :idTipoAccionAdministrador"),
    @NamedQuery(name = "Tipoaccionadministrador.findByNombre", query = "SELECT t FROM Tipoaccionadministrador t WHERE t.nombre = :nombre")})
public class Tipoaccionadministrador implements Serializable {
	
	// Codes 1 to 24: blocks of three per subject up to 15, then 16 and 17, then 18 to 24. None is
	// read inside this class, and being static they do not appear in getSnapShot output.
	public static final int ACCION_NUEVO_ADMIN=1;
	public static final int ACCION_EDITA_ADMIN=2;
	public static final int ACCION_BORRA_ADMIN=3;
	
	public static final int ACCION_NUEVO_USR=4;
	public static final int ACCION_EDITA_USR=5;
	public static final int ACCION_BORRA_USR=6;
	
	public static final int ACCION_NUEVO_LECTOR=7;
	public static final int ACCION_EDITA_LECTOR=8;
	public static final int ACCION_BORRA_LECTOR=9;
	
	public static final int ACCION_NUEVO_GRUPO=10;
	public static final int ACCION_EDITA_GRUPO=11;
	public static final int ACCION_BORRA_GRUPO=12;
	
	public static final int ACCION_NUEVA_SECCION=13;
	public static final int ACCION_EDITA_SECCION=14;
	public static final int ACCION_BORRA_SECCION=15;
	
	public static final int ACCION_LOG_ADMIN=16;
	public static final int ACCION_LOG_OUT_ADMIN=17;
	
	public static final int ACCION_BLOQUEAR_LECTOR=18;
	public static final int ACCION_ACCESO_LIBRE_LECTOR=19;
	public static final int ACCION_ABRE_PUERTAS_LECTOR=20;
	public static final int ACCION_SEGURIDAD_LECTOR=21;
	public static final int ACCION_REPOSO_LECTOR=22;
	public static final int ACCION_APERTURA_PUERTA_LECTOR=23;
	public static final int ACCION_BORRAR_USUARIOS_LECTOR=24;
	
  private static final long serialVersionUID = 1L;
  // Assigned by the caller, not generated, so it must be set before persisting.
  @Id
  @Basic(optional = false)
  @Column(name = "idTipoAccionAdministrador", nullable = false)
  private Integer idTipoAccionAdministrador;
  @Column(name = "nombre", length = 45)
  private String nombre;
  public Tipoaccionadministrador() {
  }
  public Tipoaccionadministrador(Integer idTipoAccionAdministrador) {
    this.idTipoAccionAdministrador = idTipoAccionAdministrador;
  }
  public Integer getIdTipoAccionAdministrador() {
    return idTipoAccionAdministrador;
  }
  public void setIdTipoAccionAdministrador(Integer idTipoAccionAdministrador) {
    this.idTipoAccionAdministrador = idTipoAccionAdministrador;
  }
  public String getNombre() {
    return nombre;
  }
  public void setNombre(String nombre) {
    this.nombre = nombre;
  }
  // Hash from the key only, 0 when null, consistent with equals.
  @Override
  public int hashCode() {
    int hash = 0;
    hash += (idTipoAccionAdministrador != null ? idTipoAccionAdministrador.hashCode() : 0);
    return hash;
  }
  @Override
  public boolean equals(Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof Tipoaccionadministrador)) {
      return false;
    }
    Tipoaccionadministrador other = (Tipoaccionadministrador) object;
    // False when exactly this key is null and the other's is set, or when this key is set and
    // differs; two null keys count as equal.
    if ((this.idTipoAccionAdministrador == null && other.idTipoAccionAdministrador != null) || (this.idTipoAccionAdministrador != null && !this.idTipoAccionAdministrador.equals(other.idTipoAccionAdministrador))) {
      return false;
    }
    return true;
  }
  // Returns the name only, so a row without a name prints as null, and two different types with
  // the same name print alike.
  @Override
  public String toString() {
	  return nombre;
  }
  
  // ReflectionToStringBuilder produces text like
  // ClassName@hash[idTipoAccionAdministrador=3,nombre=...]. This method keeps what lies between
  // the first '[' and the last ']', which is the field list, so a name that itself contains
  // brackets is still kept whole.
  public String getSnapShot()
  {
	  String cad =  ReflectionToStringBuilder.toString(this);
	  String sub = cad.substring(cad.indexOf("[") + 1,cad.lastIndexOf("]"));
	  return sub;
  }
}
