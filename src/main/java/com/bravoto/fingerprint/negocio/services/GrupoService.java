/*
 * Adds group-level operations on top of the inherited JPA controller: listing groups, linking and
 * unlinking readers and sections, deleting a group with everything attached to it, and listing a
 * group's users filtered by name. Each method that opens an EntityManager from the inherited
 * getEntityManager closes it before returning, and several also save through the inherited edit
 * and destroy. Links are kept on both sides, in the group's lists and in the reader or section
 * lists, and several methods mark the affected readers as not synchronized. LectorService and
 * UsuarioService are fetched through CentralLookup when needed, and borrarGrupo drives this
 * class's own unlink methods before removing the group.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.GrupoJpaController;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.utils.SQLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class GrupoService extends GrupoJpaController implements Serializable {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    public GrupoService(EntityManagerFactory emf) {
        super(emf);
    }

    /**
     * Runs the named query Grupo.findAll and returns its raw list; the EntityManager is closed in
     * finally even when the query throws, and the exception reaches the caller.
     */
    public List<Grupo> getGruposProyecto() {

        logger.debug("[getGruposProyecto] entrada::"); 

        EntityManager em = null;
        try {
            em = this.getEntityManager();

            Query q = em.createNamedQuery("Grupo.findAll");
            List res = q.getResultList();

            logger.debug("[getGruposProyecto] retorna::  =" + res);            
            return res;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Same pattern as getGruposProyecto, with the named query Grupo.findByNombre bound to nombre;
     * how names match is set by that query.
     */
    public List<Grupo> getGruposByName(String nombre) {
        logger.debug("[getGruposByName] entrada::  nombre=" + nombre); 
        
        EntityManager em = null;
        try {
            em = this.getEntityManager();

            Query q = em.createNamedQuery("Grupo.findByNombre");
            q.setParameter("nombre", nombre);
            List res = q.getResultList();

            logger.debug("[getGruposByName] retorna::  =" + res);            
            return res;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Links a reader to a group and returns true only after the change commits. It returns false
     * without changing anything when the reader is already in the group's own reader list or in
     * the reader list of any of the group's sections, and it also returns false when saving fails.
     */
    public boolean asociarLectorAGrupo(Grupo grupo, Lector lect) {
        logger.debug("[asociarLectorAGrupo] entrada::  grupo=" + grupo + ", lector=" + lect); 

        List listaLectores = grupo.getLectorList();
        // The direct check uses the list's contains, so Lector equality, while the section check
        // below compares getIdLector values.
        if (listaLectores != null && listaLectores.contains(lect)) {
            logger.debug("[asociarLectorAGrupo]:: Grupo ya contiene al lector, asociado directamente.");
            logger.debug("[asociarLectorAGrupo] retorna::");    
            return false;
        }

        List listaSec = grupo.getSeccionList();

        for (Iterator it = listaSec.iterator(); it.hasNext();) {
            Seccion seccion = (Seccion) it.next();
            List listaLectxSec = seccion.getLectorList();
            for (Iterator it1 = listaLectxSec.iterator(); it1.hasNext();) {
                Lector lectorDeSeccion = (Lector) it1.next();
                if (lectorDeSeccion.getIdLector() == lect.getIdLector()) {
                    logger.debug("[asociarLectorAGrupo]:: Grupo ya contiene al lector, asociado mediante una sección.");
                    logger.debug("[asociarLectorAGrupo] retorna::");    
                    return false;
                }
            }
        }

        // The link is recorded on the group side here and on the reader side inside the
        // transaction, so both collections hold it when merged.
        grupo.getLectorList().add(lect);

        EntityManager em = this.getEntityManager();
        List listaUsuarios = grupo.getUsuarioList();
        // Special users of the group set the matching flag on the reader
        for (Iterator it1 = listaUsuarios.iterator(); it1.hasNext();) {
            Usuario usr = (Usuario) it1.next();
            if (usr.soyUsuarioEspecial()) {
                // Each of the five idEnLector values turns on its own flag; a special user with
                // any other value only marks the reader as not synchronized.
                if (usr.getIdEnLector() == 4501) {
                    lect.setMaster1(Boolean.TRUE);
                } else if (usr.getIdEnLector() == 4502) {
                    lect.setMaster2(Boolean.TRUE);
                } else if (usr.getIdEnLector() == 4503) {
                    lect.setTrades(Boolean.TRUE);
                } else if (usr.getIdEnLector() == 4504) {
                    lect.setBlocked(Boolean.TRUE);
                } else if (usr.getIdEnLector() == 4505) {
                    lect.setSecurity(Boolean.TRUE);
                }
                lect.setSincronizado(Boolean.FALSE);
            }
        }

        try {
            logger.debug("[asociarLectorAGrupo]:: Guardamos.");
            em.getTransaction().begin();
            lect.getGrupoList().add(grupo);

            grupo.setLectorList(listaLectores);
            // Both entities are merged in one transaction, so the reader's flags and both sides of
            // the link commit together.
            em.merge(lect);
            em.merge(grupo);
            em.getTransaction().commit();
        } catch (Exception e) {
            logger.error("[asociarLectorAGrupo]:: Error obtenido:", e);
            return false;
        } finally {
            em.close();
        }

        logger.debug("[asociarLectorAGrupo] retorna::  OK");   
        return true;
    }

    /**
     * Links a whole section to a group and returns true when saved. Readers the group already held
     * directly that belong to this section are dropped from the direct list first, so they are
     * reached only through the section, and the section is added only once even on repeated calls.
     */
    public boolean asociarSeccionAGrupo(Grupo grupo, Seccion sec) {
        logger.debug("[asociarSeccionAGrupo] entrada::  grupo=" + grupo + ", Seccion=" + sec); 

        LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);

        EntityManager em = null;
        try {
            em = this.getEntityManager();
            em.getTransaction().begin();

            List listaLectores = grupo.getLectorList();
            logger.debug("[asociarSeccionAGrupo]:: Se borran los lectores que ya tuviera asociados y que fueran de la sección.");
            // Matches are collected and removed after the loop instead of through the running
            // iterator.
            ArrayList borrar = new ArrayList();
            for (Iterator it = listaLectores.iterator(); it.hasNext();) {
                Lector lectorAsociado = (Lector) it.next();
                if (lectorAsociado.getIdSeccion().getIdSeccion() == sec.getIdSeccion()) {
                    borrar.add(lectorAsociado);
                }
            }
            grupo.getLectorList().removeAll(borrar);

            logger.debug("[asociarSeccionAGrupo]:: Se añade la sección al grupo.");
            List listaSecciones = grupo.getSeccionList();
            if (!listaSecciones.contains(sec)) {
                listaSecciones.add(sec);
            }

            // Every reader of the section gets its user states refreshed by LectorService, is
            // marked not synchronized, and is merged in this method's transaction.
            for (Lector lect : sec.getLectorList()) {
                srvLec.actualizaEstadosUsuariosLector(lect);
                lect.setSincronizado(Boolean.FALSE);
                em.merge(lect);
            }

            try {
                logger.debug("[asociarSeccionAGrupo]:: Se guarda la información.");
                // The group itself is saved through the inherited edit; a failure here returns
                // false at once.
                edit(grupo);
            } catch (Exception e) {
                logger.error("[asociarSeccionAGrupo]:: Error obtenido:", e);
                return false;
            }

            // Commits only if the transaction is still active at this point.
            if (em.getTransaction().isActive()) {
                em.getTransaction().commit();
            }

        } catch (Exception we) {
            logger.error("[asociarSeccionAGrupo]:: Error obtenido:", we);
            // Any other failure rolls back the open transaction before returning false.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            return false;
        } finally {
            em.close();
        }

        logger.debug("[asociarSeccionAGrupo] retorna::  OK");   
        return true;
    }

    /**
     * Removes the link and always marks the reader as not synchronized.
     */
    public boolean eliminarLectorDeGrupo(Lector lector, Grupo grupo) {
        return eliminarLectorDeGrupo(lector, grupo, true);
    }

    /**
     * Removes the link from both sides, optionally marks the reader as not synchronized, merges
     * the reader in its own transaction and then saves the group with edit. Any exception,
     * including NonexistentEntityException from edit, yields false; the reader's merge has already
     * committed when edit runs, so a failure in edit does not undo it.
     */
    public boolean eliminarLectorDeGrupo(Lector lector, Grupo grupo, boolean marcarNoSincronizado) {
        logger.debug("[eliminarLectorDeGrupo] entrada::  grupo=" + grupo + ", lector=" + lector); 

        EntityManager em = null;
        try {

            em = this.getEntityManager();
            grupo.getLectorList().remove(lector);
            lector.getGrupoList().remove(grupo);
            if (marcarNoSincronizado) {
                lector.setSincronizado(Boolean.FALSE);
            }

            logger.debug("[eliminarLectorDeGrupo]:: Se guarda la información.");
            em.getTransaction().begin();
            em.merge(lector);
            em.getTransaction().commit();

            edit(grupo);

        } catch (NonexistentEntityException ex) {
            logger.error("[eliminarLectorDeGrupo]:: Error obtenido:", ex);
            return false;
        } catch (Exception ex) {
            logger.error("[eliminarLectorDeGrupo]:: Error obtenido:", ex);
            return false;
        } finally {

            if (em != null) {
                em.close();
            }
        }
        logger.debug("[eliminarLectorDeGrupo] retorna::  OK");   
        return true;
    }

    /**
     * Looks up the Nidsusuario row for a user on a reader through the named query
     * NidsUsuario.findbyUsrIdLector. getSingleResult throws when no row or more than one row
     * matches; both cases, like any other error, are logged and give null.
     */
    public Nidsusuario getObjectNid(Usuario usr, Lector lector) {
        logger.debug("[getObjectNid] entrada::  usuario=" + usr + ", lector=" + lector); 

        EntityManager em = null;
        try {
            em = this.getEntityManager();

            Query q = em.createNamedQuery("NidsUsuario.findbyUsrIdLector");
            q.setParameter("idLector", lector.getIdLector());
            q.setParameter("usuario", usr);

            logger.debug("[getObjectNid]:: getNid con lector.getIdLector()=" + lector.getIdLector() + "usuario= " + usr.getIdentificador());
            Nidsusuario res = (Nidsusuario) q.getSingleResult();

            logger.debug("[getObjectNid]:: encuentra");
            return res;

        } catch (Exception e) {
            logger.error("[getObjectNid]:: Error obtenido", e);
            return null;
        } finally {
            if (em != null) {
                em.close();
            }
        }

    }

    /**
     * Removes the section from the group on both sides, marks each reader of the section as not
     * synchronized and saves it through LectorService, then saves the group with edit. Any
     * exception gives false, and readers saved before it stay saved.
     */
    public boolean eliminarSeccionDeGrupo(Seccion seccion, Grupo grupo) {
        logger.debug("[eliminarSeccionDeGrupo] entrada::  seccion=" + seccion + ", grupo=" + grupo); 

        EntityManager em = null;
        LectorService srvLector = CentralLookup.getDefault().lookup(LectorService.class);
        try {

            em = this.getEntityManager();
            grupo.getSeccionList().remove(seccion);
            seccion.getGrupoList().remove(grupo);

            List lectorList = seccion.getLectorList();

            for (Iterator it = lectorList.iterator(); it.hasNext();) {
                Lector lectorDeSeccion = (Lector) it.next();
                lectorDeSeccion.setSincronizado(Boolean.FALSE);
                srvLector.edit(lectorDeSeccion);
            }
            edit(grupo);

        } catch (NonexistentEntityException ex) {
            logger.error("[eliminarSeccionDeGrupo]:: Error obtenido:", ex);
            return false;
        } catch (Exception ex) {
            logger.error("[eliminarSeccionDeGrupo]:: Error obtenido:", ex);
            return false;
        } finally {
            if (em != null) {
                em.close();
            }
        }
        logger.debug("[eliminarSeccionDeGrupo] retorna::  OK");   
        return true;
    }

    /**
     * Deletes a group in a fixed order: its users through UsuarioService, its directly linked
     * readers, its sections, and last the group itself by id. An escaping exception gives false
     * and keeps the earlier steps.
     */
    public boolean borrarGrupo(Grupo grp) {
        logger.debug("[borrarGrupo] entrada::  grupo=" + grp);
        try {
            logger.debug("[borrarGrupo]:: Se borran los usuarios del grupo y sus derivados.");
            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            // Each list is copied before looping because the removal methods take items out of the
            // group's own lists while the loop runs.
            List<Usuario> copiaUsuarios = new ArrayList();
            copiaUsuarios.addAll(grp.getUsuarioList());
            for (Iterator usuit = copiaUsuarios.iterator(); usuit.hasNext();) {
                Usuario usu = (Usuario) usuit.next();
                srvUsr.eliminarUsuarioDeGrupo(grp, usu);
            }

            logger.debug("[borrarGrupo]:: Se borran los lectores del grupo.");
            List<Lector> copiaLectores = new ArrayList();
            copiaLectores.addAll(grp.getLectorList());
            for (Iterator lecit = copiaLectores.iterator(); lecit.hasNext();) {
                Lector lec = (Lector) lecit.next();
                // The boolean results of the unlink calls are not checked, so one that returns
                // false does not stop the deletion.
                eliminarLectorDeGrupo(lec, grp);
            }

            logger.debug("[borrarGrupo]:: Se borran las secciones del grupo.");
            List<Seccion> copiaSecciones = new ArrayList();
            copiaSecciones.addAll(grp.getSeccionList());
            for (Iterator secit = copiaSecciones.iterator(); secit.hasNext();) {
                Seccion sec = (Seccion) secit.next();
                eliminarSeccionDeGrupo(sec, grp);
            }

            logger.debug("[borrarGrupo]:: Se borra el grupo.");
            this.destroy(grp.getIdGrupo());

            logger.debug("[borrarGrupo] retorna::  OK"); 
            return true;
        } catch (Exception ex) {
            logger.error("[borrarGrupo]:: Error obtenido:", ex);
            return false;
        }
    }

    /**
     * Returns the Usuario entities of group grupoId, optionally narrowed to names containing
     * nombre, using a native SQL query over USUARIO joined to USUARIO_X_GRUPO. Each row's first
     * column is read as an Integer id and resolved with UsuarioService.findUserbyId, keeping the
     * query's row order.
     */
    public List obtenerListaUsuariosGrupoFiltrados(String nombre, int grupoId, int orden) {

        logger.debug("[obtenerListaUsuariosGrupoFiltrados] entrada::  nombre=" + nombre + ", grupoId=" + grupoId + ", orden=" + orden);
        String SQLselectfrom = "SELECT DISTINCT IDENTIFICADOR as USUARIO_ID, SNAME as USUARIO_NOMBRE FROM PROJECT.USUARIO U, PROJECT.USUARIO_X_GRUPO ";

        String SQLwhere = "WHERE IDENTIFICADOR=USUARIO_IDENTIFICADOR";

        // A null or empty nombre skips both the name condition and its parameter binding.
        boolean filtrarNombre = (nombre != null) && (!nombre.equals(""));
        if (filtrarNombre) {
            // SQLUtils supplies the connector placed before each added condition, based on the
            // clause built so far.
            SQLwhere += SQLUtils.DevuelveCondicionWhere(SQLwhere) + " SNAME LIKE ?1 ";
        }

        // grupoId is an int, so it is written into the SQL text directly.
        SQLwhere += SQLUtils.DevuelveCondicionWhere(SQLwhere) + " GRUPO_IDGRUPO =" + Integer.toString(grupoId);

        String SQLorden = " ORDER BY USUARIO_NOMBRE, USUARIO_ID ";

        // orden 0 gives ASC; any other value gives DESC.
        if (orden == 0) {
            SQLorden += " ASC";
        } else {
            SQLorden += " DESC";
        }
        String strSQL = SQLselectfrom + SQLwhere + SQLorden;
        EntityManager em = getEntityManager();
        List<Object[]> resultsaux;
        try {
            Query query = em.createNativeQuery(strSQL);
            if (filtrarNombre) {
                // Wrapped in % so LIKE matches anywhere in SNAME; for example nombre "ana" binds
                // "%ana%".
                query.setParameter(1, "%" + nombre + "%");
            }

            resultsaux = query.getResultList();
        } finally {
            // The EntityManager is closed before the users are resolved, since each lookup goes
            // through UsuarioService.
            em.close();
        }
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        List<Usuario> results = new ArrayList<>();
        for (int i = 0; i < resultsaux.size(); i++) {
            Integer aux = (Integer) resultsaux.get(i)[0];

            results.add(srvUsr.findUserbyId(aux));

        }

        logger.debug("[obtenerListaUsuariosGrupoFiltrados] retorna::  results=" + results);
        return results;

    }

}
