/*
 * Maps a person in the usuario table: a caller-assigned key, a per-reader id that also marks
 * special roles, names, memo and phone text, up to two fingerprint templates with their types,
 * three Boolean flags, proximity and keypad codes, a sincronizado integer and an expiry timestamp.
 * Reader, group, incident and Nidsusuario links are lazy lists, and the group and reader links are
 * owned here through join tables. The class also derives display text (full name, role label,
 * expiry string, snapshot), counts of templates and readers, and role checks on the per-reader id.
 * Equality follows the key only.
 */
package com.bravoto.fingerprint.persistence.projects;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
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
 * Among the named queries, findOld returns only users whose validoHasta is set and earlier than
 * :fechaLimite, so users with no expiry never match.
 */
@Entity
@Table(name = "usuario", catalog = "project", schema = "")
@XmlRootElement
@NamedQueries({
		// findOtroEspecial joins through the reader links and needs both :idLector and :nid;
		// findByIdentifierNotParam returns users sharing :IdEnLector whose key differs from
		// :Identificador, and its parameter names are capitalized unlike the others.
		@NamedQuery(name = "Usuario.findOtroEspecial", query = "SELECT u FROM Usuario u join u.lectorList l WHERE l.idLector= :idLector and u.idEnLector =:nid"),
		@NamedQuery(name = "Usuario.findAllOrderByIdentificador", query = "SELECT u FROM Usuario u order by u.identificador asc"),
		@NamedQuery(name = "Usuario.findAllOrder", query = "SELECT u FROM Usuario u order by u.idEnLector asc"),
		@NamedQuery(name = "Usuario.findOld", query = "SELECT u FROM Usuario u where u.validoHasta is not null and u.validoHasta < :fechaLimite"),
		@NamedQuery(name = "Usuario.findByIdentifierNotParam", query = "SELECT u FROM Usuario u WHERE u.identificador != :Identificador AND u.idEnLector = :IdEnLector"),
		@NamedQuery(name = "Usuario.findAll", query = "SELECT u FROM Usuario u"),
		@NamedQuery(name = "Usuario.findByIdentificador", query = "SELECT u FROM Usuario u WHERE u.identificador = :identificador"),
		@NamedQuery(name = "Usuario.findByIdEnLector", query = "SELECT u FROM Usuario u WHERE u.idEnLector = :idEnLector"),
		@NamedQuery(name = "Usuario.findBySname", query = "SELECT u FROM Usuario u WHERE u.sname = :sname"),
		@NamedQuery(name = "Usuario.findByStel", query = "SELECT u FROM Usuario u WHERE u.stel = :stel"),
		@NamedQuery(name = "Usuario.findBySmemo", query = "SELECT u FROM Usuario u WHERE u.smemo = :smemo"),
		@NamedQuery(name = "Usuario.findByHuella1Tipo", query = "SELECT u FROM Usuario u WHERE u.huella1Tipo = :huella1Tipo"),
		@NamedQuery(name = "Usuario.findByHuella2Tipo", query = "SELECT u FROM Usuario u WHERE u.huella2Tipo = :huella2Tipo"),
		@NamedQuery(name = "Usuario.findByTrade", query = "SELECT u FROM Usuario u WHERE u.trade = :trade"),
		@NamedQuery(name = "Usuario.findByUnlock", query = "SELECT u FROM Usuario u WHERE u.unlock = :unlock"),
		@NamedQuery(name = "Usuario.findBySecurity", query = "SELECT u FROM Usuario u WHERE u.security = :security"),
		@NamedQuery(name = "Usuario.findByCodigoProximidad", query = "SELECT u FROM Usuario u WHERE u.codigoProximidad = :codigoProximidad"),
		@NamedQuery(name = "Usuario.findByCodigoTeclado", query = "SELECT u FROM Usuario u WHERE u.codigoTeclado = :codigoTeclado"),
		@NamedQuery(name = "Usuario.findBySincronizado", query = "SELECT u FROM Usuario u WHERE u.sincronizado = :sincronizado"),
		@NamedQuery(name = "Usuario.findByValidoHasta", query = "SELECT u FROM Usuario u WHERE u.validoHasta = :validoHasta") })
public class Usuario implements Serializable {

	// Usuario owns this many-to-many, so edits to the list are what get written as usuario_x_grupo
	// rows pairing Usuario_Identificador with GRUPO_idGrupo.
	@JoinTable(name = "usuario_x_grupo", catalog = "project", joinColumns = {
			@JoinColumn(name = "Usuario_Identificador", referencedColumnName = "Identificador", nullable = false) }, inverseJoinColumns = {
					@JoinColumn(name = "GRUPO_idGrupo", referencedColumnName = "idGrupo", nullable = false) })
	@ManyToMany(fetch = FetchType.LAZY)
	private List<Grupo> grupoList;

	// Loaded once at class initialization; a missing bundle makes that initialization fail, and
	// Usuario cannot be used at all.
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com/bravoto/fingerprint/negocio/factory/Bundle");

	private static final long serialVersionUID = 1L;
	@Id
	@Basic(optional = false)
	@Column(name = "Identificador", nullable = false)
	private Integer identificador;
	// getRolEnLector, soyUsuarioEspecial and soyMaster1 read the values 4501 to 4505 as roles; any
	// other value is treated as an ordinary user.
	@Column(name = "IdEnLector")
	private Integer idEnLector;
	@Column(name = "SNAME", length = 50)
	private String sname;
	@Column(name = "APELLIDOS", length = 150)
	private String apellidos;
	@Column(name = "STEL", length = 50)
	private String stel;
	@Column(name = "SMEMO", length = 250)
	private String smemo;

	@Lob
	@Column(name = "BFINGER1", length = 776)
	private byte[] bfinger1;

	@Column(name = "huella1Tipo")
	private Integer huella1Tipo;
	@Lob
	@Column(name = "BFINGER2")
	private byte[] bfinger2;
	@Column(name = "huella2Tipo")
	private Integer huella2Tipo;
	@Column(name = "trade")
	private Boolean trade;
	@Column(name = "unlock")
	private Boolean unlock;
	@Column(name = "security")
	private Boolean security;
	@Column(name = "codigoProximidad", length = 45)
	private String codigoProximidad;
	@Column(name = "codigoTeclado", length = 45)
	private String codigoTeclado;
	@Column(name = "sincronizado")
	private Integer sincronizado;
	@Column(name = "validoHasta")
	@Temporal(TemporalType.TIMESTAMP)
	private Date validoHasta;
	// Also owned here: usuario_x_lector rows link Usuario_NID to Lector_ID.
	@JoinTable(name = "usuario_x_lector", catalog = "project", joinColumns = {
			@JoinColumn(name = "Usuario_NID", referencedColumnName = "Identificador", nullable = false) }, inverseJoinColumns = {
					@JoinColumn(name = "Lector_ID", referencedColumnName = "idLector", nullable = false) })
	@ManyToMany(fetch = FetchType.LAZY)
	private List<Lector> lectorList;

	// Inverse side keyed by Incidencia's nid field, and excluded from getSnapShot.
	@OneToMany(mappedBy = "nid", fetch = FetchType.LAZY)
	private List<Incidencia> incidenciaList;

	@OneToMany(mappedBy = "usuario", fetch = FetchType.LAZY)
	private List<Nidsusuario> nidsusuarioList;

	public Usuario() {
	}

	public Usuario(Integer identificador) {
		this.identificador = identificador;
	}

	public Integer getIdentificador() {
		return identificador;
	}

	public void setIdentificador(Integer identificador) {
		this.identificador = identificador;
	}

	public Integer getIdEnLector() {
		return idEnLector;
	}

	// The first two codes give fixed text and the rest read bundle keys: 4504 yields the Unlock
	// entry, and a value such as 17 falls to User. idEnLector must be set, because switching on it
	// unboxes the Integer.
	public String getRolEnLector() {
		String ret_value = "";
		switch (idEnLector) {
		case (4501):
			ret_value = "Master 1";
			break;
		case (4502):
			ret_value = "Master 2";
			break;
		case (4503):
			ret_value = bundle.getString("Trade");
			break;
		case (4504):
			ret_value = bundle.getString("Unlock");
			break;
		case (4505):
			ret_value = bundle.getString("Security");
			break;
		default:
			ret_value = bundle.getString("User");
		}
		return ret_value;
	}

	public void setIdEnLector(Integer idEnLector) {
		this.idEnLector = idEnLector;
	}

	public String getSname() {
		return sname;
	}

	public void setSname(String sname) {
		this.sname = sname;
	}

	public String getApellidos() {
		// A null value or the literal text "null" becomes an empty string that is stored back into
		// the field, so reading changes the entity.
		if (apellidos == null || "null".equals(apellidos)) {
			apellidos = "";
		}
		return apellidos;
	}

	public void setApellidos(String apellidos) {
		this.apellidos = apellidos;
	}

	public String getStel() {
		return stel;
	}

	public void setStel(String stel) {
		this.stel = stel;
	}

	public String getSmemo() {
		return smemo;
	}

	public void setSmemo(String smemo) {
		this.smemo = smemo;
	}

	public Integer getHuella1Tipo() {
		return huella1Tipo;
	}

	public void setHuella1Tipo(Integer huella1Tipo) {
		this.huella1Tipo = huella1Tipo;
	}

	public Integer getHuella2Tipo() {
		return huella2Tipo;
	}

	public void setHuella2Tipo(Integer huella2Tipo) {
		this.huella2Tipo = huella2Tipo;
	}

	public Boolean getTrade() {
		return trade;
	}

	public void setTrade(Boolean trade) {
		this.trade = trade;
	}

	public Boolean getUnlock() {
		return unlock;
	}

	public void setUnlock(Boolean unlock) {
		this.unlock = unlock;
	}

	public Boolean getSecurity() {
		return security;
	}

	public void setSecurity(Boolean security) {
		this.security = security;
	}

	public String getCodigoProximidad() {
		// Every non-digit is stripped from the returned copy, so "12-34 A" comes back as "1234",
		// null stays null, and the field keeps its raw text.
		String tmp = null;
		if (codigoProximidad != null)
			tmp = codigoProximidad.replaceAll("[^\\d]", "");
		return tmp;
	}

	public void setCodigoProximidad(String codigoProximidad) {
		this.codigoProximidad = codigoProximidad;
	}

	public String getCodigoTeclado() {
		// Applies the same digit-only filtering as getCodigoProximidad.
		String tmp = null;
		if (codigoTeclado != null)
			tmp = codigoTeclado.replaceAll("[^\\d]", "");
		return tmp;
	}

	public void setCodigoTeclado(String codigoTeclado) {
		this.codigoTeclado = codigoTeclado;
	}

	public Integer getSincronizado() {
		return sincronizado;
	}

	public void setSincronizado(Integer sincronizado) {
		this.sincronizado = sincronizado;
	}

	@XmlTransient
	public List<Lector> getLectorList() {
		return lectorList;
	}

	public void setLectorList(List<Lector> lectorList) {
		this.lectorList = lectorList;
	}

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
		hash += (identificador != null ? identificador.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are
		// not set
		if (!(object instanceof Usuario)) {
			return false;
		}
		Usuario other = (Usuario) object;
		// A keyed user never equals an unkeyed one, but two unkeyed users are equal.
		if ((this.identificador == null && other.identificador != null)
				|| (this.identificador != null
						&& !this.identificador.equals(other.identificador))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {

		return getFullName();
	}

	public String getFullName() {

		// The getter is used so a null or "null" surname is normalized first: sname Ana with
		// apellidos Ruiz gives "Ana Ruiz", and with "null" gives just "Ana".
		String apellidos = getApellidos();
		String fullName = sname;
		if (apellidos != null && !"".equals(apellidos.trim())) {
			fullName += " " + apellidos;
		}

		return fullName;
	}

	public String getSnapShot() {

		// Only the two templates and the incident list are excluded; every other instance field is
		// reflected, including the other lists.
		String lista[] = { "bfinger1", "bfinger2", "incidenciaList" };
		Collection quitar = Arrays.asList(lista);

		StringBuilder cad = new StringBuilder(
				ReflectionToStringBuilder.toStringExclude(this, quitar));
		// As in Tipoincidencia, only the text between the first '[' and the last ']' is kept,
		// which drops the class-name prefix.
		String sub = cad.substring(cad.indexOf("[") + 1, cad.lastIndexOf("]"));
		return sub;

	}

	public boolean isTradeorUnBlock() {

		// Null flags are written back as false before the test, so this call changes the entity;
		// the result is true when either trade or unlock is true.
		if (trade == null)
			trade = false;

		if (unlock == null)
			unlock = false;

		return (trade || unlock);
	}

	public int getsLectores() {

		// Counts the mapped reader list, or returns 0 when it is null; getsAllLectores asks the
		// view service instead and may return a different number.
		if (lectorList == null)
			return 0;

		return lectorList.size();
	}

	public boolean hasBFINGER1() {

		if (bfinger1 == null) {
			return false;
		} else {
			return true;
		}

	}

	public boolean hasProximity() {

		// Because the digit-filtered code is used, a stored code with no digits, such as "AB-",
		// counts as absent.
		if (getCodigoProximidad() == null || getCodigoProximidad().trim().equalsIgnoreCase("")) {
			return false;
		} else {
			return true;
		}

	}
	
	

	public boolean hasTeclado() {

		// The raw field is tested instead, so keypad text without digits still counts as present.
		if (codigoTeclado == null || codigoTeclado.trim().equalsIgnoreCase("")) {
			return false;
		} else {
			return true;
		}

	}
	
	public boolean hasBFINGER2() {

		if (bfinger2 == null) {
			return false;
		} else {
			return true;
		}

	}

	public byte[] getBfinger1() {
		return bfinger1;
	}

	public void setBfinger1(byte[] bfinger1) {
		this.bfinger1 = bfinger1;
	}

	public byte[] getBfinger2() {
		return bfinger2;
	}

	public void setBfinger2(byte[] bfinger2) {
		this.bfinger2 = bfinger2;
	}

	// Devuelve -> dd-MM-yyyy 23:59:00
	public String getValidoHastaString() {

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

		Date dValidoHasta = getValidoHasta();
		String sValidoHasta;

		// Whatever time is stored is dropped and a fixed end-of-day time is appended; a null
		// expiry gives an empty string, not null.
		if (dValidoHasta != null) {

			sValidoHasta = sdf.format(dValidoHasta);
			return sValidoHasta + " 23:59:00";

		} else {
			return "";
		}

	}

	public Date getValidoHasta() {

		return this.validoHasta;
	}

	public void setValidoHasta(Date validoHasta) {

		this.validoHasta = validoHasta;
	}

	@XmlTransient
	public List<Grupo> getGrupoList() {
		return grupoList;
	}

	public void setGrupoList(List<Grupo> grupoList) {
		this.grupoList = grupoList;
	}

	@XmlTransient
	public List<Nidsusuario> getNidsusuarioList() {
		return nidsusuarioList;
	}

	public void setNidsusuarioList(List<Nidsusuario> nidsusuarioList) {
		this.nidsusuarioList = nidsusuarioList;
	}

	public String getListaNids() {

		String res = "";

		// Appends one L=…,Nid=…; entry per link, so two links give "L=1,Nid=7;L=2,Nid=9;". The
		// list must be non-null, and an empty list gives "".
		for (Nidsusuario nid : nidsusuarioList) {

			res += "L=" + nid.getIdLector() + ",Nid=" + nid.getNid() + ";";
		}

		return res;

	}

	// Si marcamos 4501, 4502, 4503, 4504 o 4505
	public boolean soyUsuarioEspecial() {

		// Each comparison unboxes getIdEnLector, so a null id throws; the result is true exactly
		// for 4501 through 4505.
		if (this.getIdEnLector() == 4505 || this.getIdEnLector() == 4504 || this.getIdEnLector() == 4503
				|| this.getIdEnLector() == 4502 || this.getIdEnLector() == 4501) {

			return true;

		} else {

			return false;

		}

	}

	// Si marcamos 4501
	public boolean soyMaster1() {

		// Only 4501 qualifies, and as in soyUsuarioEspecial, idEnLector must be set.
		if (this.getIdEnLector() == 4501) {

			return true;

		} else {

			return false;

		}

	}

	// Número de lectores del usuario según la vista usuario-lector
	public int getsAllLectores() {

		VistaUsuarioLectorService srvVistas = null;
		// The service is looked up through CentralLookup's default instance on every call, and the
		// size of the list it returns for this key is the result.
		srvVistas = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);

		return srvVistas.obtenerLectoresUsuario(this.getIdentificador()).size();

	}
	
	public int getNumHuellas(){
		// Yields 0, 1 or 2, counting each non-null template array, even an empty one.
		int numHuellas=0;
		if(hasBFINGER1())
			numHuellas++;
		if(hasBFINGER2())
			numHuellas++;
		return numHuellas;
	}

}
