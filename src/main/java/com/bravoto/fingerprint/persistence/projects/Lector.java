/*
 * Maps one row of the lector table as a JPA entity: a generated key, many nullable configuration
 * and status columns, and an owning many-to-one link to a Seccion. It also holds inverse lists of
 * the groups, users and incidents that point at it. The named queries find readers by single
 * columns or within a section, matching by id, direccion or the section's conectionString.
 * Equality and hashing use only idLector. getSnapShot renders the reader's own fields as text,
 * leaving the related lists out.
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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@Entity
@Table(name = "lector", catalog = "project", schema = "")
@XmlRootElement
@NamedQueries({
        // Sorts by the id column, not by the generated key idLector. :seccion must be a Seccion
        // entity, because idSeccion is a relation.
        @NamedQuery(name = "Lector.findPorSeccionOrder", query = "SELECT l FROM Lector l WHERE l.idSeccion= :seccion order by l.id "),
        @NamedQuery(name = "Lector.dirSecc", query = "SELECT l FROM Lector l, Seccion s WHERE l.idSeccion = s and l.id = :id and s.conectionString = :constr "),
        @NamedQuery(name = "Lector.findByIdySeccion", query = "SELECT l FROM Lector l WHERE l.id = :id and l.idSeccion = :idSeccion "),
        @NamedQuery(name = "Lector.findAll", query = "SELECT l FROM Lector l"),
        @NamedQuery(name = "Lector.findByIdLector", query = "SELECT l FROM Lector l WHERE l.idLector = :idLector"),
        @NamedQuery(name = "Lector.findById", query = "SELECT l FROM Lector l WHERE l.id = :id"),
        @NamedQuery(name = "Lector.findByNombre", query = "SELECT l FROM Lector l WHERE l.nombre = :nombre"),
        @NamedQuery(name = "Lector.findByDireccionPorSeccion", query = "SELECT l FROM Lector l, Seccion s WHERE l.idSeccion = s and l.direccion = :direccion and l.idSeccion = :idSeccion"),
        @NamedQuery(name = "Lector.findByDireccion", query = "SELECT l FROM Lector l WHERE l.direccion = :direccion"),
        @NamedQuery(name = "Lector.findByClase", query = "SELECT l FROM Lector l WHERE l.clase = :clase"),
        @NamedQuery(name = "Lector.findByMaxUsuarios", query = "SELECT l FROM Lector l WHERE l.maxUsuarios = :maxUsuarios"),
        @NamedQuery(name = "Lector.findByMaster1", query = "SELECT l FROM Lector l WHERE l.master1 = :master1"),
        @NamedQuery(name = "Lector.findByMaster2", query = "SELECT l FROM Lector l WHERE l.master2 = :master2"),
        @NamedQuery(name = "Lector.findByTrades", query = "SELECT l FROM Lector l WHERE l.trades = :trades"),
        @NamedQuery(name = "Lector.findByBlocked", query = "SELECT l FROM Lector l WHERE l.blocked = :blocked"),
        @NamedQuery(name = "Lector.findBySecurity", query = "SELECT l FROM Lector l WHERE l.security = :security"),
        @NamedQuery(name = "Lector.findByNumHuellasUser", query = "SELECT l FROM Lector l WHERE l.numHuellasUser = :numHuellasUser"),
        @NamedQuery(name = "Lector.findByTaperturaPuerta", query = "SELECT l FROM Lector l WHERE l.taperturaPuerta = :taperturaPuerta"),
        @NamedQuery(name = "Lector.findByTsensorPuerta", query = "SELECT l FROM Lector l WHERE l.tsensorPuerta = :tsensorPuerta"),
        @NamedQuery(name = "Lector.findByTsalidaAux", query = "SELECT l FROM Lector l WHERE l.tsalidaAux = :tsalidaAux"),
        @NamedQuery(name = "Lector.findByLongCodigoTeclado", query = "SELECT l FROM Lector l WHERE l.longCodigoTeclado = :longCodigoTeclado"),
        @NamedQuery(name = "Lector.findByFimrVersion", query = "SELECT l FROM Lector l WHERE l.fimrVersion = :fimrVersion"),
        @NamedQuery(name = "Lector.findByFirmServVersion", query = "SELECT l FROM Lector l WHERE l.firmServVersion = :firmServVersion"),
        @NamedQuery(name = "Lector.findBySincronizado", query = "SELECT l FROM Lector l WHERE l.sincronizado = :sincronizado"),
        @NamedQuery(name = "Lector.findByIdEstadoLector", query = "SELECT l FROM Lector l WHERE l.idEstadoLector = :idEstadoLector"),
        @NamedQuery(name = "Lector.findByIdTipoSalidaAuxiliar", query = "SELECT l FROM Lector l WHERE l.idTipoSalidaAuxiliar = :idTipoSalidaAuxiliar"),
        @NamedQuery(name = "Lector.findByIdTipoProtocoloAuxiliar", query = "SELECT l FROM Lector l WHERE l.idTipoProtocoloAuxiliar = :idTipoProtocoloAuxiliar"),
        @NamedQuery(name = "Lector.findByDbNoPc", query = "SELECT l FROM Lector l WHERE l.dbNoPc = :dbNoPc") })
public class Lector implements Serializable {
    // Nullable status integer, stored apart from idEstadoLector; neither is mapped as a relation.
    @Column(name = "estado")
    private Integer estado;
    private static final long serialVersionUID = 1L;

    // Assigned by the database on insert, and the only field read by equals and hashCode.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idLector", nullable = false)
    private Integer idLector;

    // Plain id column, distinct from the key. findById, findByIdySeccion, dirSecc and the ordered
    // section query filter or sort on it.
    @Column(name = "id")
    private Integer id;
    @Column(name = "nombre", length = 250)
    private String nombre;
    // Integer address read by findByDireccion across all sections and by findByDireccionPorSeccion
    // within one.
    @Column(name = "direccion")
    private Integer direccion;
    @Column(name = "clase")
    private Integer clase;
    @Column(name = "maxUsuarios")
    private Integer maxUsuarios;
    @Column(name = "master1")
    private Boolean master1;
    @Column(name = "master2")
    private Boolean master2;
    @Column(name = "trades")
    private Boolean trades;
    @Column(name = "blocked")
    private Boolean blocked;
    @Column(name = "security")
    private Boolean security;
    @Column(name = "numHuellasUser")
    private Integer numHuellasUser;
    @Column(name = "TaperturaPuerta")
    private Integer taperturaPuerta;
    @Column(name = "TsensorPuerta")
    private Integer tsensorPuerta;
    @Column(name = "TsalidaAux")
    private Integer tsalidaAux;
    @Column(name = "longCodigoTeclado")
    private Integer longCodigoTeclado;
    @Column(name = "fimrVersion", length = 45)
    private String fimrVersion;
    @Column(name = "firmServVersion", length = 45)
    private String firmServVersion;
    @Column(name = "sincronizado")
    private Boolean sincronizado;
    @Column(name = "idEstadoLector")
    private Integer idEstadoLector;
    @Column(name = "idTipoSalidaAuxiliar")
    private Integer idTipoSalidaAuxiliar;
    @Column(name = "idTipoProtocoloAuxiliar")
    private Integer idTipoProtocoloAuxiliar;
    // Nullable; isDb_no_pc reads a null as false.
    @Column(name = "db_no_pc")
    private Boolean dbNoPc;
    
    // Inverse side of Grupo.lectorList. JPA writes the link only from the Grupo side, so adding a
    // Grupo to this list alone is not stored.
    @ManyToMany(mappedBy = "lectorList", fetch = FetchType.LAZY)
    private List<Grupo> grupoList;
    // Inverse side of Usuario.lectorList, under the same rule: the link is persisted through
    // Usuario's list.
    @ManyToMany(mappedBy = "lectorList", fetch = FetchType.LAZY)
    private List<Usuario> usuarioList;
    // Inverse of Incidencia.idReader. The relation is stored by setting the reader on each
    // Incidencia, not by editing this list.
    @OneToMany(mappedBy = "idReader", fetch = FetchType.LAZY)
    private List<Incidencia> incidenciaList;
    // Owning side of the section link, kept in column idSeccion. The named queries that take a
    // section compare against this field.
    @JoinColumn(name = "idSeccion", referencedColumnName = "idSeccion")
    @ManyToOne(fetch = FetchType.LAZY)
    private Seccion idSeccion;
    
    // Primitive, so it is never null in Java. A new Lector starts as true until it is set or
    // loaded from a row.
    @Column(name = "parametrosSincronizados")
    private boolean parametrosSincronizados = true;

    public Lector() {
    }

    // Sets only the key. Every other field stays null except parametrosSincronizados, which stays
    // true.
    public Lector(Integer idLector) {
        this.idLector = idLector;
    }

    public Integer getIdLector() {
        return idLector;
    }

    public void setIdLector(Integer idLector) {
        this.idLector = idLector;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Integer getDireccion() {
        return direccion;
    }

    public void setDireccion(Integer direccion) {
        this.direccion = direccion;
    }

    public Integer getClase() {
        return clase;
    }

    public void setClase(Integer clase) {
        this.clase = clase;
    }

    public Integer getMaxUsuarios() {
        return maxUsuarios;
    }

    public void setMaxUsuarios(Integer maxUsuarios) {
        this.maxUsuarios = maxUsuarios;
    }

    public Boolean getMaster1() {
        return master1;
    }

    public void setMaster1(Boolean master1) {
        this.master1 = master1;
    }

    public Boolean getMaster2() {
        return master2;
    }

    public void setMaster2(Boolean master2) {
        this.master2 = master2;
    }

    public Boolean getTrades() {
        return trades;
    }

    public void setTrades(Boolean trades) {
        this.trades = trades;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public Boolean getSecurity() {
        return security;
    }

    public void setSecurity(Boolean security) {
        this.security = security;
    }

    public Integer getNumHuellasUser() {
        return numHuellasUser;
    }

    public void setNumHuellasUser(Integer numHuellasUser) {
        this.numHuellasUser = numHuellasUser;
    }

    public Integer getTaperturaPuerta() {
        return taperturaPuerta;
    }

    public void setTaperturaPuerta(Integer taperturaPuerta) {
        this.taperturaPuerta = taperturaPuerta;
    }

    public Integer getTsensorPuerta() {
        return tsensorPuerta;
    }

    public void setTsensorPuerta(Integer tsensorPuerta) {
        this.tsensorPuerta = tsensorPuerta;
    }

    public Integer getTsalidaAux() {
        return tsalidaAux;
    }

    public void setTsalidaAux(Integer tsalidaAux) {
        this.tsalidaAux = tsalidaAux;
    }

    public Integer getLongCodigoTeclado() {
        return longCodigoTeclado;
    }

    public void setLongCodigoTeclado(Integer longCodigoTeclado) {
        this.longCodigoTeclado = longCodigoTeclado;
    }

    public String getFimrVersion() {
        return fimrVersion;
    }

    public void setFimrVersion(String fimrVersion) {
        this.fimrVersion = fimrVersion;
    }

    public String getFirmServVersion() {
        return firmServVersion;
    }

    public void setFirmServVersion(String firmServVersion) {
        this.firmServVersion = firmServVersion;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public Integer getIdEstadoLector() {
        return idEstadoLector;
    }

    public void setIdEstadoLector(Integer idEstadoLector) {
        this.idEstadoLector = idEstadoLector;
    }

    public Integer getIdTipoSalidaAuxiliar() {
        return idTipoSalidaAuxiliar;
    }

    public void setIdTipoSalidaAuxiliar(Integer idTipoSalidaAuxiliar) {
        this.idTipoSalidaAuxiliar = idTipoSalidaAuxiliar;
    }

    public Integer getIdTipoProtocoloAuxiliar() {
        return idTipoProtocoloAuxiliar;
    }

    public void setIdTipoProtocoloAuxiliar(Integer idTipoProtocoloAuxiliar) {
        this.idTipoProtocoloAuxiliar = idTipoProtocoloAuxiliar;
    }

    public Boolean getDbNoPc() {
        return dbNoPc;
    }

    public void setDbNoPc(Boolean dbNoPc) {
        this.dbNoPc = dbNoPc;
    }

    // Kept out of JAXB XML, so marshalling a Lector does not follow its groups. The user and
    // incident lists are excluded the same way.
    @XmlTransient
    public List<Grupo> getGrupoList() {
        return grupoList;
    }

    public void setGrupoList(List<Grupo> grupoList) {
        this.grupoList = grupoList;
    }

    @XmlTransient
    public List<Usuario> getUsuarioList() {
        return usuarioList;
    }

    public void setUsuarioList(List<Usuario> usuarioList) {
        this.usuarioList = usuarioList;
    }

    @XmlTransient
    public List<Incidencia> getIncidenciaList() {
        return incidenciaList;
    }

    public void setIncidenciaList(List<Incidencia> incidenciaList) {
        this.incidenciaList = incidenciaList;
    }

    public Seccion getIdSeccion() {
        return idSeccion;
    }

    // This side owns the idSeccion column, so changing the field moves the reader to another
    // section when the context is flushed.
    public void setIdSeccion(Seccion idSeccion) {
        this.idSeccion = idSeccion;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hash of idLector alone, 0 before the key is generated, consistent with equals.
        hash += (idLector != null ? idLector.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Lector)) {
            return false;
        }
        Lector other = (Lector) object;
        // Equal when both idLector values are null or equal. Every configuration field is ignored,
        // so two readers with the same key but different settings compare equal.
        if ((this.idLector == null && other.idLector != null)
                || (this.idLector != null && !this.idLector.equals(other.idLector))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns nombre only, possibly null; getSnapShot gives the full field text.
        return nombre;
    }
    
    public String getSnapShot() {
        // Relations left out of the snapshot
        String[] lista = { "incidenciaList", "usuarioList", "grupoList", "nidsusuarioList" };
        // The collections are excluded so the text holds the reader's own columns and its section
        // field rather than every related row.
        Collection quitar = Arrays.asList(lista);
        String cad = ReflectionToStringBuilder.toStringExclude(this, quitar);
        // Strips the leading 'Lector@hash[' and the trailing ']'. For example,
        // 'Lector@5e2de80c[idLector=3,nombre=Door,...]' becomes 'idLector=3,nombre=Door,...'.
        String sub = cad.substring(cad.indexOf("[") + 1, cad.lastIndexOf("]"));

        return sub;
    }

    public boolean isDb_no_pc() {
        // Null-safe unboxing: null and FALSE give false, and only TRUE gives true. getDbNoPc
        // returns the raw value, null included.
        return dbNoPc != null && dbNoPc;
    }

    public Integer getEstado() {
        return estado;
    }

    public void setEstado(Integer estado) {
        this.estado = estado;
    }

    public boolean isParametrosSincronizados() {
        return parametrosSincronizados;
    }

    public void setParametrosSincronizados(boolean parametrosSincronizados) {
        this.parametrosSincronizados = parametrosSincronizados;
    }
}
