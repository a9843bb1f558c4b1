/*
 * Maps a group and the three many-to-many links that give its users access to readers: readers
 * joined directly, sections whose readers all count, and the users in it. The reader join column
 * is named idReader but points at Lector's idLector column. The count methods and tieneLectores
 * read these lazy lists without failing on null, and getSnapShot prints every field except the
 * users for logging.
 */
package com.bravoto.fingerprint.persistence.projects;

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
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Entity for the grupo table. A group links users to readers, directly (lector_x_grupo) or
 * through whole sections (seccion_x_grupo). Equality rests only on idGrupo.
 */
@Entity
@Table(name = "grupo", catalog = "project", schema = "")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Grupo.findAll", query = "SELECT g FROM Grupo g"),
    @NamedQuery(name = "Grupo.findByNombre", query = "SELECT g FROM Grupo g WHERE g.nombre = :nombre")})
public class Grupo implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idGrupo", nullable = false)
    private Integer idGrupo;
    @Column(name = "nombre", length = 45)
    private String nombre;
    // Owning side: changes to lectorList are what get written to lector_x_grupo.
    @JoinTable(name = "lector_x_grupo", catalog = "project", joinColumns = {
        @JoinColumn(name = "idGrupo", referencedColumnName = "idGrupo", nullable = false)}, inverseJoinColumns = {
        @JoinColumn(name = "idReader", referencedColumnName = "idLector", nullable = false)})
    @ManyToMany(fetch = FetchType.LAZY)
    private List<Lector> lectorList;
    // Owning side: changes to seccionList are what get written to seccion_x_grupo.
    @JoinTable(name = "seccion_x_grupo", catalog = "project", joinColumns = {
        @JoinColumn(name = "idGrupo", referencedColumnName = "idGrupo", nullable = false)}, inverseJoinColumns = {
        @JoinColumn(name = "idSeccion", referencedColumnName = "idSeccion", nullable = false)})
    @ManyToMany(fetch = FetchType.LAZY)
    private List<Seccion> seccionList;
    // Inverse side: Usuario.grupoList owns usuario_x_grupo.
    @ManyToMany(mappedBy = "grupoList", fetch = FetchType.LAZY)
    private List<Usuario> usuarioList;

    public Grupo() {
    }

    // Gives a group with only its id set; by equals it then matches the stored group with that id.
    public Grupo(Integer idGrupo) {
        this.idGrupo = idGrupo;
    }

    public Integer getIdGrupo() {
        return idGrupo;
    }

    public void setIdGrupo(Integer idGrupo) {
        this.idGrupo = idGrupo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    @XmlTransient
    public List<Lector> getLectorList() {
        return lectorList;
    }

    public void setLectorList(List<Lector> lectorList) {
        this.lectorList = lectorList;
    }

    @XmlTransient
    public List<Seccion> getSeccionList() {
        return seccionList;
    }

    public void setSeccionList(List<Seccion> seccionList) {
        this.seccionList = seccionList;
    }

    @XmlTransient
    public List<Usuario> getUsuarioList() {
        return usuarioList;
    }

    public void setUsuarioList(List<Usuario> usuarioList) {
        this.usuarioList = usuarioList;
    }

    // Read by reflection from the group's property sheet (GrupoNode); null counts as 0.
    public int countUsuarioList() {
        return usuarioList == null ? 0 : usuarioList.size();
    }

    public int countLectorList() {
        return lectorList == null ? 0 : lectorList.size();
    }

    public int countSeccionList() {
        return seccionList == null ? 0 : seccionList.size();
    }

    // True when the group reaches any reader, directly or through one of its sections.
    public boolean tieneLectores() {
        // Direct readers decide first, so sections are scanned only when lectorList is null or
        // empty.
        if (countLectorList() > 0) {
            return true;
        }
        if (seccionList != null) {
            // Example: with no direct readers and sections A (no readers) and B (one reader), A is
            // skipped and B returns true. When every section has an empty or null list, the loop
            // ends and false follows.
            for (Seccion sec : seccionList) {
                if (sec.getLectorList() != null && !sec.getLectorList().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is 0 while idGrupo is null, which keeps unsaved groups consistent with equals.
        hash += (idGrupo != null ? idGrupo.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Grupo)) {
            return false;
        }
        Grupo other = (Grupo) object;
        // Equal when both ids are null or both ids are equal; nombre and the lists play no part.
        if ((this.idGrupo == null && other.idGrupo != null) || (this.idGrupo != null && !this.idGrupo.equals(other.idGrupo))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // A group without a name prints as null, e.g. in lists that use toString.
        return nombre;
    }

    public String getSnapShot() {
        // The user list is left out: it can be long and is logged with each user.
        String[] lista = { "usuarioList" };
        Collection quitar = Arrays.asList(lista);
        // lectorList and seccionList stay in and are printed through the lists' own toString, so
        // each element's toString appears inside the result.
        String cad = ReflectionToStringBuilder.toStringExclude(this, quitar);
        // Only the outermost brackets are cut, so the brackets that the lists print stay inside
        // the returned text.
        String sub = cad.substring(cad.indexOf("[") + 1, cad.lastIndexOf("]"));
        return sub;
    }

}
