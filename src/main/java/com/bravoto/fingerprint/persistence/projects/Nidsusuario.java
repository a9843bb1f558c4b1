/*
 * Maps one record of which NID a user holds on a reader. The user is a lazy many-to-one link,
 * while the reader is only its id number, so lookups by reader compare that number. The two named
 * queries find all records of a reader, or those of one user on a reader; equality and hashing
 * rest on the generated id alone.
 */
package com.bravoto.fingerprint.persistence.projects;

import java.io.Serializable;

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
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity for the nidsusuario table: the NID (slot) a user holds on one reader. idLector is the
 * reader's primary key, kept as a plain number.
 */
@Entity
@Table(name = "nidsusuario", catalog = "project", schema = "")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Nidsusuario.findByIdLector", query = "SELECT n FROM Nidsusuario n WHERE n.idLector = :idLector"),
    // The name is spelled as its callers use it.
    @NamedQuery(name = "NidsUsuario.findbyUsrIdLector", query = "SELECT n FROM Nidsusuario n WHERE n.idLector = :idLector and n.usuario = :usuario")})
public class Nidsusuario implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id", nullable = false)
    private Integer id;
    @Column(name = "nid")
    private Integer nid;
    // Holds the number only, so the :idLector query parameter must be an Integer to match it.
    @Column(name = "idLector")
    private Integer idLector;
    // Owning side of Usuario.nidsusuarioList.
    @JoinColumn(name = "idUsuario", referencedColumnName = "Identificador")
    @ManyToOne(fetch = FetchType.LAZY)
    private Usuario usuario;

    public Nidsusuario() {
    }

    // Leaves id null; the database assigns it on insert because of the IDENTITY strategy.
    public Nidsusuario(Usuario usuario, Integer idLector, Integer nid) {
        this.usuario = usuario;
        this.idLector = idLector;
        this.nid = nid;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getNid() {
        return nid;
    }

    public void setNid(Integer nid) {
        this.nid = nid;
    }

    public Integer getIdLector() {
        return idLector;
    }

    public void setIdLector(Integer idLector) {
        this.idLector = idLector;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is 0 until the id is assigned, so records not yet inserted all share one hash.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Nidsusuario)) {
            return false;
        }
        Nidsusuario other = (Nidsusuario) object;
        // Two records with null ids count as equal, as do two with the same id; nid, reader and
        // user are not compared.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Leaves the user out, so printing a record never reads the lazy usuario link.
        return "com.bravoto.fingerprint.persistence.projects.Nidsusuario[ id=" + id + ", idLector=" + idLector + ", nid=" + nid + " ]";
    }

}
