/*
 * Maps one administrator account with JPA and JAXB: name, login, password hash, an optional
 * fingerprint template and three Boolean permission flags, plus the lazily loaded list of actions
 * recorded for it. Identity, equality and hashing rest only on the generated idAdministrador.
 * toString shows the name, and getSnapShot builds a loggable field list that leaves the sensitive
 * and bulky fields out.
 */
package com.bravoto.fingerprint.persistence.admin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * An administrator login, stored in the "administrador" table of the "admin" catalog. password
 * holds the Base64 text of the SHA-1 hash that AdministradorService.encrypt computes.
 */
@Entity
@Table(name = "administrador", catalog = "admin", schema = "")
@XmlRootElement
@NamedQueries({
    // findByPassword compares the stored text, so it must be given the same Base64 hash form, not
    // a plain password.
    @NamedQuery(name = "Administrador.findAll", query = "SELECT a FROM Administrador a"),
    // Callers pass the login already in lower case.
    @NamedQuery(name = "Administrador.findByLowerCaseLogin", query = "SELECT a FROM Administrador a WHERE LOWER(a.login) = :login"),
    @NamedQuery(name = "Administrador.findByPassword", query = "SELECT a FROM Administrador a WHERE a.password = :password"),
    @NamedQuery(name = "Administrador.findByPermisoLogins", query = "SELECT a FROM Administrador a WHERE a.permisoLogins = :permisoLogins")})
public class Administrador implements Serializable {

  private static final long serialVersionUID = 1L;
  // IDENTITY leaves the id null until the row is inserted; the database then assigns it.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Basic(optional = false)
  @Column(name = "idAdministrador", nullable = false)
  private Integer idAdministrador;
  @Column(name = "nombre", length = 100)
  private String nombre;
  @Column(name = "login", length = 45)
  private String login;
  @Column(name = "password", length = 100)
  private String password;
  // Fingerprint template captured through DialogoLector; may be null.
  @Lob
  @Column(name = "huella")
  private byte[] huella;
  // The permission flags are nullable Booleans, so callers must tell null apart from true and
  // false, e.g. with Boolean.TRUE.equals.
  @Column(name = "permisoOperaciones")
  private Boolean permisoOperaciones;
  @Column(name = "permisoIncidencias")
  private Boolean permisoIncidencias;
  @Column(name = "permisoLogins")
  private Boolean permisoLogins;
  // Inverse of Accionesadministrador.idAdministrador.
  @OneToMany(mappedBy = "idAdministrador", fetch = FetchType.LAZY)
  private List<Accionesadministrador> accionesadministradorList;

  public Administrador() {
  }

  public Administrador(Integer idAdministrador) {
    this.idAdministrador = idAdministrador;
  }

  public Integer getIdAdministrador() {
    return idAdministrador;
  }

  public void setIdAdministrador(Integer idAdministrador) {
    this.idAdministrador = idAdministrador;
  }

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public byte[] getHuella() {
    return huella;
  }

  public void setHuella(byte[] huella) {
    this.huella = huella;
  }

  public Boolean getPermisoOperaciones() {
    return permisoOperaciones;
  }

  public void setPermisoOperaciones(Boolean permisoOperaciones) {
    this.permisoOperaciones = permisoOperaciones;
  }

  public Boolean getPermisoIncidencias() {
    return permisoIncidencias;
  }

  public void setPermisoIncidencias(Boolean permisoIncidencias) {
    this.permisoIncidencias = permisoIncidencias;
  }

  public Boolean getPermisoLogins() {
    return permisoLogins;
  }

  public void setPermisoLogins(Boolean permisoLogins) {
    this.permisoLogins = permisoLogins;
  }

  // Kept out of XML output, which also avoids following each action's link back to this
  // administrator.
  @XmlTransient
  public List<Accionesadministrador> getAccionesadministradorList() {
    return accionesadministradorList;
  }

  public void setAccionesadministradorList(List<Accionesadministrador> accionesadministradorList) {
    this.accionesadministradorList = accionesadministradorList;
  }

  // The hash is the id's own hash, or 0 while the id is null, which matches equals.
  @Override
  public int hashCode() {
    int hash = 0;
    hash += (idAdministrador != null ? idAdministrador.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof Administrador)) {
      return false;
    }
    // Two administrators are equal when both ids are null or both ids are equal; other fields are
    // not compared.
    Administrador other = (Administrador) object;
    if ((this.idAdministrador == null && other.idAdministrador != null) || (this.idAdministrador != null && !this.idAdministrador.equals(other.idAdministrador))) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Returns nombre as is, so a list of administrators shows their names and an unnamed one shows
    // null.
    return nombre;
  }

  // Leaves out the password hash, the fingerprint and the action log.
  public String getSnapShot() {
    String[] lista = { "password", "huella", "accionesadministradorList" };
    Collection quitar = Arrays.asList(lista);
    // The builder prints every other field, including the permission flags and null values, as
    // "Administrador@hash[idAdministrador=3,nombre=X,...]".
    String cad = ReflectionToStringBuilder.toStringExclude(this, quitar);
    // Cutting from the first "[" to the last "]" keeps only the field list, e.g.
    // "idAdministrador=3,nombre=X,login=y,...". Brackets inside values stay, because only the
    // outermost pair is removed.
    String sub = cad.substring(cad.indexOf("[") + 1, cad.lastIndexOf("]"));
    return sub;
  }
}
