/*
 * Maps one row of the tipoincidencia table to an object with a numeric key, an optional name of up
 * to 45 characters and the incidents that point at it. Its named queries fetch all rows or filter
 * by key or by name. equals and hashCode rest on the key alone, toString shows just the name, and
 * getSnapShot turns the field values into one line of text.
 */
package com.bravoto.fingerprint.persistence.projects;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@Entity
@Table(name = "tipoincidencia", catalog = "project", schema = "")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Tipoincidencia.findAll", query = "SELECT t FROM Tipoincidencia t"),
    @NamedQuery(name = "Tipoincidencia.findByIdTipoIncidencia", query = "SELECT t FROM Tipoincidencia t WHERE t.idTipoIncidencia = :idTipoIncidencia"),
    @NamedQuery(name = "Tipoincidencia.findByNombre", query = "SELECT t FROM Tipoincidencia t WHERE t.nombre = :nombre")})
public class Tipoincidencia implements Serializable {

    private static final long serialVersionUID = 1L;
    // The key is supplied by callers, since no generation strategy is declared.
    @Id
    @Basic(optional = false)
    @Column(name = "idTipoIncidencia", nullable = false)
    private Integer idTipoIncidencia;
    @Column(name = "nombre", length = 45)
    private String nombre;
    // Inverse side: Incidencia's idTipoIncidencia field holds the foreign key, so changes made
    // only to this list are not written, and the list loads on first access.
    @OneToMany(mappedBy = "idTipoIncidencia", fetch = FetchType.LAZY)
    private List<Incidencia> incidenciaList;

    public Tipoincidencia() {
    }

    public Tipoincidencia(Integer idTipoIncidencia) {
        this.idTipoIncidencia = idTipoIncidencia;
    }

    public Integer getIdTipoIncidencia() {
        return idTipoIncidencia;
    }

    public void setIdTipoIncidencia(Integer idTipoIncidencia) {
        this.idTipoIncidencia = idTipoIncidencia;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    // XmlTransient leaves the incident list out of XML produced for this type.
    @XmlTransient
    public List<Incidencia> getIncidenciaList() {
        return incidenciaList;
    }

    public void setIncidenciaList(List<Incidencia> incidenciaList) {
        this.incidenciaList = incidenciaList;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A missing key hashes to 0, which keeps hashCode consistent with equals.
        hash += (idTipoIncidencia != null ? idTipoIncidencia.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Tipoincidencia)) {
            return false;
        }
        Tipoincidencia other = (Tipoincidencia) object;
        // Only keys are compared, so two instances that both lack a key count as equal, while a
        // keyed and an unkeyed instance never do.
        if ((this.idTipoIncidencia == null && other.idTipoIncidencia != null) || (this.idTipoIncidencia != null && !this.idTipoIncidencia.equals(other.idTipoIncidencia))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the name, which is null until set.
        return nombre;
    }

    public String getSnapShot() {

        String cad = ReflectionToStringBuilder.toString(this);
        // The builder yields the class name and hash followed by
        // [idTipoIncidencia=3,nombre=Late,incidenciaList=<null>], and cutting between the first
        // '[' and the last ']' keeps only the field list.
        String sub = cad.substring(cad.indexOf("[") + 1, cad.lastIndexOf("]"));
        return sub;

    }

}
