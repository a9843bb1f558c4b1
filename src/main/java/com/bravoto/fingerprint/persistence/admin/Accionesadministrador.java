/*
 * Maps one row of the admin catalog's accionesadministrador table. Each row links an Administrador
 * and a Tipoaccionadministrador to a timestamp, free-text notes, a numeric reader id and a login.
 * The database assigns the key on insert, and the two related rows are loaded lazily through their
 * foreign keys. Equality, hashing and toString depend only on that key, and the named queries
 * select rows by each plain column.
 */
package com.bravoto.fingerprint.persistence.admin;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "accionesadministrador", catalog = "admin", schema = "")
@XmlRootElement
@NamedQueries({
    // Each query binds one parameter named after the field it filters on, and compares by exact
    // equality, so findByFecha matches only an identical timestamp and findByObservaciones only
    // the whole text.
    @NamedQuery(name = "Accionesadministrador.findAll", query = "SELECT a FROM Accionesadministrador a"),
    @NamedQuery(name = "Accionesadministrador.findByIdAccionesAdministrador", query = "SELECT a FROM Accionesadministrador a WHERE a.idAccionesAdministrador = :idAccionesAdministrador"),
    @NamedQuery(name = "Accionesadministrador.findByFecha", query = "SELECT a FROM Accionesadministrador a WHERE a.fecha = :fecha"),
    @NamedQuery(name = "Accionesadministrador.findByObservaciones", query = "SELECT a FROM Accionesadministrador a WHERE a.observaciones = :observaciones"),
    @NamedQuery(name = "Accionesadministrador.findByIdLector", query = "SELECT a FROM Accionesadministrador a WHERE a.idLector = :idLector")})
public class Accionesadministrador implements Serializable {
	
  private static final long serialVersionUID = 1L;
  // With IDENTITY the value stays null until the insert runs, because the database supplies it,
  // not the caller.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Basic(optional = false)
  @Column(name = "idAccionesAdministrador", nullable = false)
  private Integer idAccionesAdministrador;
  @Column(name = "fecha")
  @Temporal(TemporalType.TIMESTAMP)
  private Date fecha;
  // The mapping declares at most 2500 characters for the notes column.
  @Column(name = "observaciones", length = 2500)
  private String observaciones;
  // Stored as a bare number rather than a relation, so no reader entity is loaded or checked
  // through this field.
  @Column(name = "idLector")
  private Integer idLector;
  // Both relations are lazy: the related row is fetched on first access, which needs the entity
  // still attached to an open persistence context.
  @JoinColumn(name = "idTipoAccionAdministrador", referencedColumnName = "idTipoAccionAdministrador")
  @ManyToOne(fetch = FetchType.LAZY)
  private Tipoaccionadministrador idTipoAccionAdministrador;
  @JoinColumn(name = "idAdministrador", referencedColumnName = "idAdministrador")
  @ManyToOne(fetch = FetchType.LAZY)
  private Administrador idAdministrador;
  // Declared not null, so login must be set before the row is inserted.
  @Column(name="login", nullable=false,length=45)
  private String login;
  public Accionesadministrador() {
  }
  public Accionesadministrador(Integer idAccionesAdministrador) {
    this.idAccionesAdministrador = idAccionesAdministrador;
  }
  public Integer getIdAccionesAdministrador() {
    return idAccionesAdministrador;
  }
  public String getLogin()
  {
  	return login;
  }
  
  public void setLogin(String login)
  {
  	this.login=login;
  }
  public void setIdAccionesAdministrador(Integer idAccionesAdministrador) {
    this.idAccionesAdministrador = idAccionesAdministrador;
  }
  public Date getFecha() {
    return fecha;
  }
  public void setFecha(Date fecha) {
    this.fecha = fecha;
  }
  public String getObservaciones() {
    return observaciones;
  }
  public void setObservaciones(String observaciones) {
    this.observaciones = observaciones;
  }
  public Integer getIdLector() {
    return idLector;
  }
  public void setIdLector(Integer idLector) {
    this.idLector = idLector;
  }
  public Tipoaccionadministrador getIdTipoAccionAdministrador() {
    return idTipoAccionAdministrador;
  }
  public void setIdTipoAccionAdministrador(Tipoaccionadministrador idTipoAccionAdministrador) {
    this.idTipoAccionAdministrador = idTipoAccionAdministrador;
  }
  public Administrador getIdAdministrador() {
    return idAdministrador;
  }
  public void setIdAdministrador(Administrador idAdministrador) {
    this.idAdministrador = idAdministrador;
  }
  // Only the key's hash is used, 0 when the key is null; because the key appears at insert, an
  // unsaved instance hashes differently before and after persisting, so it should not sit in a
  // hash-based collection across that step.
  @Override
  public int hashCode() {
    int hash = 0;
    hash += (idAccionesAdministrador != null ? idAccionesAdministrador.hashCode() : 0);
    return hash;
  }
  @Override
  public boolean equals(Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof Accionesadministrador)) {
      return false;
    }
    Accionesadministrador other = (Accionesadministrador) object;
    // Unequal when exactly this key is null and the other's is not, or when this key is set and
    // differs; if both keys are null the result is true.
    if ((this.idAccionesAdministrador == null && other.idAccionesAdministrador != null) || (this.idAccionesAdministrador != null && !this.idAccionesAdministrador.equals(other.idAccionesAdministrador))) {
      return false;
    }
    return true;
  }
  @Override
  public String toString() {
    return "com.bravoto.fingerprint.persistence.admin.Accionesadministrador[ idAccionesAdministrador=" + idAccionesAdministrador + " ]";
  }
}
