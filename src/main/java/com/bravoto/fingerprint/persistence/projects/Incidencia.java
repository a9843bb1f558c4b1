/*
 * Maps one row of the incidencia table as a JPA entity: a required timestamp, an optional
 * free-text codigo, and lazily loaded many-to-one links to an incident type, a reader and a user.
 * Named queries look incidents up by key or exact timestamp, and bulk-delete those older than a
 * cutoff. Identity rests only on the generated idIncidencia. getSnapShot renders the instance
 * fields as text. getCodigo turns the stored code into display text through a resource bundle and
 * falls back to the raw code.
 */
package com.bravoto.fingerprint.persistence.projects;

import java.io.Serializable;
import java.util.Date;
import java.util.ResourceBundle;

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

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

@Entity
@Table(name = "incidencia", catalog = "project", schema = "")
@XmlRootElement
@NamedQueries({
        // Bulk JPQL delete: it runs directly in the database and leaves Incidencia instances
        // already loaded in the persistence context untouched. Rows whose fecha equals
        // :fechaLimite are kept.
        @NamedQuery(name = "Incidencia.deleteOld", query = "DELETE FROM Incidencia i where i.fecha < :fechaLimite"),
        @NamedQuery(name = "Incidencia.findAll", query = "SELECT i FROM Incidencia i"),
        @NamedQuery(name = "Incidencia.findByIdIncidencia", query = "SELECT i FROM Incidencia i WHERE i.idIncidencia = :idIncidencia"),
        @NamedQuery(name = "Incidencia.findByFecha", query = "SELECT i FROM Incidencia i WHERE i.fecha = :fecha") })
public class Incidencia implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idIncidencia", nullable = false)
    private Integer idIncidencia;

    // findByFecha compares for equality, so its parameter must match the stored date and time
    // exactly.
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fecha;

    @JoinColumn(name = "idTipoIncidencia", referencedColumnName = "idTipoIncidencia")
    @ManyToOne(fetch = FetchType.LAZY)
    private Tipoincidencia idTipoIncidencia;

    // Lector.incidenciaList is mapped by this field, so setting it here is what stores an
    // incident's reader.
    @JoinColumn(name = "idReader", referencedColumnName = "idLector")
    @ManyToOne(fetch = FetchType.LAZY)
    private Lector idReader;

    // The NID column is matched against Usuario's Identificador column; like the other links, it
    // is loaded only when first read.
    @JoinColumn(name = "NID", referencedColumnName = "Identificador")
    @ManyToOne(fetch = FetchType.LAZY)
    private Usuario nid;
    
    @Column(name = "codigo")
    private String codigo;

    public Incidencia() {
    }

    public Incidencia(Integer idIncidencia) {
        this.idIncidencia = idIncidencia;
    }

    public Incidencia(Integer idIncidencia, Date fecha) {
        this.idIncidencia = idIncidencia;
        this.fecha = fecha;
    }

    public Integer getIdIncidencia() {
        return idIncidencia;
    }

    public void setIdIncidencia(Integer idIncidencia) {
        this.idIncidencia = idIncidencia;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Tipoincidencia getIdTipoIncidencia() {
        return idTipoIncidencia;
    }

    public void setIdTipoIncidencia(Tipoincidencia idTipoIncidencia) {
        this.idTipoIncidencia = idTipoIncidencia;
    }

    public Lector getIdReader() {
        return idReader;
    }

    public void setIdReader(Lector idReader) {
        this.idReader = idReader;
    }

    public Usuario getNid() {
        return nid;
    }

    public void setNid(Usuario nid) {
        this.nid = nid;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idIncidencia != null ? idIncidencia.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Incidencia)) {
            return false;
        }
        Incidencia other = (Incidencia) object;
        // Only the ids are compared. Two instances are equal when both ids are null or both are
        // equal, whatever their fecha or codigo. hashCode likewise gives 0 for a null id.
        if ((this.idIncidencia == null && other.idIncidencia != null)
                || (this.idIncidencia != null && !this.idIncidencia.equals(other.idIncidencia))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.bravoto.fingerprint.persistence.projects.Incidencia[ idIncidencia=" + idIncidencia + " ]";
    }
    
    public String getSnapShot() {
        // ReflectionToStringBuilder yields a form such as
        // Incidencia@1b6d3586[idIncidencia=5,...,codigo=X] and leaves static fields out. Cutting
        // between the first '[' and the last ']' keeps only the name=value pairs.
        String cad = ReflectionToStringBuilder.toString(this);
        String sub = cad.substring(cad.indexOf("[") + 1, cad.lastIndexOf("]"));
        return sub; 
    }

    public void setCodigo(String aux) {
		codigo = aux;
	}
    
    public String getCodigo() {
        
        Logger logger = Logger.getLogger(getClass().getName());
        // The bundle is looked up on every call. If it cannot be found, getBundle throws
        // MissingResourceException outside the try, and that exception reaches the caller.
        ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/fingerprint/negocio/factory/Bundle");
        String txtCodigo = codigo;
        
        // A key missing from the bundle, or a null codigo, makes getString throw, and the raw
        // codigo stays as the result.
        try {
            txtCodigo = bundle.getString(codigo);
        } catch (Exception e) {
            // Only codes that are neither '-' nor numeric are traced as untranslated. '42' and '-'
            // come back unchanged without a log line. 'abc' with no bundle entry is traced and
            // returned as 'abc'. A null codigo also reaches the trace, and null is returned.
            if (! "-".equals(codigo)) {
                try {
                    Integer.parseInt(codigo);
                } catch (Exception ex) {
                    logger.trace("Texto de incidencia pendiente de traducir: "+ codigo);
                }
            }
        }

    	return txtCodigo;
	}

}
