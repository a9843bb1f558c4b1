/*
 * Maps rows of the admin catalog's ajustesinstalacion table. The columns are two Boolean flags,
 * four text columns of at most 45 characters, a path of up to 145 characters and two further
 * integer values. Unlike Accionesadministrador, the key is not generated, so the caller chooses
 * it. Two helper methods split the stored path at its last backslash into a final name and the
 * leading directory, and equality and hashing rest on the key alone.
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

@Entity
@Table(name = "ajustesinstalacion", catalog = "admin", schema = "")
@XmlRootElement
@NamedQueries({
    // Each query filters by exact equality on one column, with a parameter named after the field.
    @NamedQuery(name = "Ajustesinstalacion.findAll", query = "SELECT a FROM Ajustesinstalacion a"),
    @NamedQuery(name = "Ajustesinstalacion.findByIdAjustesInstalacion", query = "SELECT a FROM Ajustesinstalacion a WHERE a.idAjustesInstalacion = :idAjustesInstalacion"),
    @NamedQuery(name = "Ajustesinstalacion.findByTemplate1Selected", query = "SELECT a FROM Ajustesinstalacion a WHERE a.template1Selected = :template1Selected"),
    @NamedQuery(name = "Ajustesinstalacion.findByTemplate2Selected", query = "SELECT a FROM Ajustesinstalacion a WHERE a.template2Selected = :template2Selected"),
    @NamedQuery(name = "Ajustesinstalacion.findByCacdatabaseip", query = "SELECT a FROM Ajustesinstalacion a WHERE a.cacdatabaseip = :cacdatabaseip"),
    @NamedQuery(name = "Ajustesinstalacion.findByCacserverip", query = "SELECT a FROM Ajustesinstalacion a WHERE a.cacserverip = :cacserverip"),
    @NamedQuery(name = "Ajustesinstalacion.findByWincomdatabaseip", query = "SELECT a FROM Ajustesinstalacion a WHERE a.wincomdatabaseip = :wincomdatabaseip"),
    @NamedQuery(name = "Ajustesinstalacion.findByWincomPath", query = "SELECT a FROM Ajustesinstalacion a WHERE a.wincomPath = :wincomPath"),
    @NamedQuery(name = "Ajustesinstalacion.findByIdLectorAux", query = "SELECT a FROM Ajustesinstalacion a WHERE a.idLectorAux = :idLectorAux"),
    @NamedQuery(name = "Ajustesinstalacion.findByConnectionString", query = "SELECT a FROM Ajustesinstalacion a WHERE a.connectionString = :connectionString"),
    @NamedQuery(name = "Ajustesinstalacion.findByNumDiasCaducidadInc", query = "SELECT a FROM Ajustesinstalacion a WHERE a.numDiasCaducidadInc = :numDiasCaducidadInc")})
public class Ajustesinstalacion implements Serializable {
	
  private static final long serialVersionUID = 1L;
  // There is no @GeneratedValue, so idAjustesInstalacion must be assigned before persisting, and
  // merging an instance with an existing value targets that same row.
  @Id
  @Basic(optional = false)
  @Column(name = "idAjustesInstalacion", nullable = false)
  private Integer idAjustesInstalacion;
  // These are nullable Boolean values, where null is distinct from false, so callers reading them
  // must handle three states.
  @Column(name = "template1Selected")
  private Boolean template1Selected;
  @Column(name = "template2Selected")
  private Boolean template2Selected;
  @Column(name = "cacdatabaseip", length = 45)
  private String cacdatabaseip;
  @Column(name = "cacserverip", length = 45)
  private String cacserverip;
  @Column(name = "wincomdatabaseip", length = 45)
  private String wincomdatabaseip;
  // Holds a path with backslash separators, which getWincomTable and getWincomData split apart.
  @Column(name = "wincomPath", length = 145)
  private String wincomPath;
  @Column(name = "idLectorAux")
  private Integer idLectorAux;
  @Column(name = "connectionString", length = 45)
  private String connectionString;
  @Column(name = "numDiasCaducidadInc")
  private Integer numDiasCaducidadInc;
  public Ajustesinstalacion() {
  }
  public Ajustesinstalacion(Integer idAjustesInstalacion) {
    this.idAjustesInstalacion = idAjustesInstalacion;
  }
  public Integer getIdAjustesInstalacion() {
    return idAjustesInstalacion;
  }
  public void setIdAjustesInstalacion(Integer idAjustesInstalacion) {
    this.idAjustesInstalacion = idAjustesInstalacion;
  }
  public Boolean getTemplate1Selected() {
    return template1Selected;
  }
  public void setTemplate1Selected(Boolean template1Selected) {
    this.template1Selected = template1Selected;
  }
  public Boolean getTemplate2Selected() {
    return template2Selected;
  }
  public void setTemplate2Selected(Boolean template2Selected) {
    this.template2Selected = template2Selected;
  }
  public String getCacdatabaseip() {
    return cacdatabaseip;
  }
  public void setCacdatabaseip(String cacdatabaseip) {
    this.cacdatabaseip = cacdatabaseip;
  }
  public String getCacserverip() {
    return cacserverip;
  }
  public void setCacserverip(String cacserverip) {
    this.cacserverip = cacserverip;
  }
  public String getWincomdatabaseip() {
    return wincomdatabaseip;
  }
  public void setWincomdatabaseip(String wincomdatabaseip) {
    this.wincomdatabaseip = wincomdatabaseip;
  }
  public String getWincomPath() {
    return wincomPath;
  }
  public void setWincomPath(String wincomPath) {
    this.wincomPath = wincomPath;
  }
  public Integer getIdLectorAux() {
    return idLectorAux;
  }
  public void setIdLectorAux(Integer idLectorAux) {
    this.idLectorAux = idLectorAux;
  }
  public String getConnectionString() {
    return connectionString;
  }
  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }
  public Integer getNumDiasCaducidadInc() {
    return numDiasCaducidadInc;
  }
  public void setNumDiasCaducidadInc(Integer numDiasCaducidadInc) {
    this.numDiasCaducidadInc = numDiasCaducidadInc;
  }
  // Only the key feeds the hash, 0 when it is null, which keeps it consistent with equals below.
  @Override
  public int hashCode() {
    int hash = 0;
    hash += (idAjustesInstalacion != null ? idAjustesInstalacion.hashCode() : 0);
    return hash;
  }
  @Override
  public boolean equals(Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof Ajustesinstalacion)) {
      return false;
    }
    Ajustesinstalacion other = (Ajustesinstalacion) object;
    // Returns false when exactly this key is null while the other's is set, or when this key is
    // set and differs; two instances with null keys compare equal.
    if ((this.idAjustesInstalacion == null && other.idAjustesInstalacion != null) || (this.idAjustesInstalacion != null && !this.idAjustesInstalacion.equals(other.idAjustesInstalacion))) {
      return false;
    }
    return true;
  }
  @Override
  public String toString() {
    return "com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion[ idAjustesInstalacion=" + idAjustesInstalacion + " ]";
  }
  
  // Returns the text after the last backslash, e.g. D:\dir\tab gives tab. With no backslash,
  // lastIndexOf yields -1, so +1 starts at 0 and the whole path comes back. A trailing backslash
  // gives an empty string.
  public String getWincomTable(){
	  // A null or empty path leaves the result as the empty string, never null.
	  String cadRes="";
	  if (this.getWincomPath()!=null && !this.getWincomPath().equals(""))
		  cadRes = this.getWincomPath().substring(this.getWincomPath().lastIndexOf("\\")+1);
	  return cadRes;
  }
  // Returns everything before the last backslash, e.g. D:\dir\tab gives D:\dir, so together with
  // getWincomTable it rebuilds the path minus that separator; a null, empty or separator-free path
  // gives an empty string.
  public String getWincomData(){
	  String cadRes="";
	  if (this.getWincomPath()!=null && !this.getWincomPath().equals("")) {
		  int pos = this.getWincomPath().lastIndexOf("\\");
		  // a path without a separator has no directory part
		  if (pos >= 0)
			  cadRes = this.getWincomPath().substring(0,pos);
	  }
	  return cadRes;
  }
}
