/*
 * Maps a section, a set of readers sharing one serial port, with its name, port string and the
 * state and time of its last synchronisation. Its reader and group lists are the lazy inverse
 * sides of Lector.idSeccion and Grupo.seccionList, so changing them here alone is not saved.
 * isEnabled tests the port against a list of available ports, and getSnapShot prints every field
 * for logging.
 */
package com.bravoto.fingerprint.persistence.projects;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Entity for the seccion table: a reader network on one serial port, named by conectionString.
 * Equality rests only on idSeccion.
 */
@Entity
@Table(name = "seccion", catalog = "project", schema = "")
@XmlRootElement
@NamedQueries({
    // Neither column is declared unique in the mapping, so both queries may return several
    // sections.
    @NamedQuery(name = "Seccion.findByNombre", query = "SELECT s FROM Seccion s WHERE s.nombre = :nombre"),
    @NamedQuery(name = "Seccion.findByConectionString", query = "SELECT s FROM Seccion s WHERE s.conectionString = :conectionString")})
public class Seccion implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idSeccion", nullable = false)
    private Integer idSeccion;
    @Column(name = "nombre", length = 250)
    private String nombre;
    // Name of the serial port the section's readers hang on, e.g. "COM3" or "/dev/ttyUSB0".
    @Column(name = "conectionString", length = 250)
    private String conectionString;
    // Nullable, so null is a third state next to true and false.
    @Column(name = "sincronizado")
    private Boolean sincronizado;
    // TIMESTAMP keeps both the date and the time of day.
    @Column(name = "fechaSincronizacion")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechaSincronizacion;
    // Inverse of Lector.idSeccion. To move a reader, set idSeccion on the Lector.
    @OneToMany(mappedBy = "idSeccion", fetch = FetchType.LAZY)
    private List<Lector> lectorList;
    // Inverse side: Grupo.seccionList owns seccion_x_grupo.
    @ManyToMany(mappedBy = "seccionList", fetch = FetchType.LAZY)
    private List<Grupo> grupoList;

    public Seccion() {
    }

    // Builds a section with only its id, which equals any stored section with that id.
    public Seccion(Integer idSeccion) {
        this.idSeccion = idSeccion;
    }

    public Integer getIdSeccion() {
        return idSeccion;
    }

    public void setIdSeccion(Integer idSeccion) {
        this.idSeccion = idSeccion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getConectionString() {
        return conectionString;
    }

    public void setConectionString(String conectionString) {
        this.conectionString = conectionString;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public Date getFechaSincronizacion() {
        return fechaSincronizacion;
    }

    public void setFechaSincronizacion(Date fechaSincronizacion) {
        this.fechaSincronizacion = fechaSincronizacion;
    }

    @XmlTransient
    public List<Lector> getLectorList() {
        return lectorList;
    }

    public void setLectorList(List<Lector> lectorList) {
        this.lectorList = lectorList;
    }

    @XmlTransient
    public List<Grupo> getGrupoList() {
        return grupoList;
    }

    public void setGrupoList(List<Grupo> grupoList) {
        this.grupoList = grupoList;
    }

    /**
     * A section is enabled when its port is among the ports present on the system.
     */
    public boolean isEnabled(List<String> puertos) {
        // Matching uses String.equals, so it is case sensitive. With ports ["COM1", "COM3"], a
        // section on "COM3" is enabled, while one on "com3" or with no port is not; a null list
        // disables every section.
        return puertos != null && conectionString != null && puertos.contains(conectionString);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is 0 while idSeccion is null, consistent with equals.
        hash += (idSeccion != null ? idSeccion.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Seccion)) {
            return false;
        }
        Seccion other = (Seccion) object;
        // Sections with null ids are equal to each other; otherwise equal ids decide, whatever the
        // names or ports.
        if ((this.idSeccion == null && other.idSeccion != null) || (this.idSeccion != null && !this.idSeccion.equals(other.idSeccion))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // A section without a name prints as null.
        return nombre;
    }

    public String getSnapShot() {
        // "Seccion@1f[idSeccion=2,nombre=X,...]" becomes "idSeccion=2,nombre=X,...".
        String cad = ReflectionToStringBuilder.toString(this);
        // Unlike Grupo.getSnapShot, nothing is excluded here, so the reader and group lists are
        // read from the entity and printed too.
        String sub = cad.substring(cad.indexOf("[") + 1, cad.lastIndexOf("]"));
        return sub;
    }

}
