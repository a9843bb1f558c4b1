/*
 * Manages users on top of the JPA controller it extends. It covers filtered and keyed lookups, and
 * links users to groups, readers and sections. Most linking operations come in two forms: one
 * merges the change in its own EntityManager transaction, and a "SinGuardar" form that only
 * changes the in-memory entities and leaves saving to the caller. For users whose idEnLector lies
 * in 4501–4505, linking or unlinking also sets or clears one matching boolean flag on each
 * affected reader. A wizard keeps draft group and reader lists in fields. asistenteInicializa must
 * run first; the asistente add/remove methods then edit the drafts, and asistenteAplicarCambios or
 * asistenteObtenerDescripcionesCambios compare the drafts with the user's current lists.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.UsuarioJpaController;
import com.bravoto.fingerprint.negocio.exceptions.IllegalOrphanException;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.persistence.projects.Usuario_;
import com.bravoto.utils.BaseUtils;
import com.bravoto.utils.enums.OperacionUsuario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;

/**
 * The wizard lists live in instance fields, so two wizard sessions sharing one instance would
 * overwrite each other's drafts and computed changes.
 */
public class UsuarioService extends UsuarioJpaController implements Serializable {

    /**
     * Draft of the groups the user is meant to belong to. It stays null until asistenteInicializa
     * runs, so any asistente method called earlier fails on it.
     */
    private ArrayList<Grupo> AsistenteListaGrupos;
    /**
     * Draft of the user's direct readers. It is a HashSet after initialisation, so a reader added
     * twice, for instance through two sections, is kept once and iteration order is unspecified.
     */
    private Collection<Lector> AsistenteListaLectores;

    /**
     * These four lists are the output of asistenteCalcularCambios: what must be added to or
     * removed from the user's real lists to reach the drafts.
     */
    private ArrayList<Grupo> AsistenteListaGruposAsociar;
    private ArrayList<Grupo> AsistenteListaGruposDesasociar;
    private ArrayList<Lector> AsistenteListaLectoresAsociar;
    private ArrayList<Lector> AsistenteListaLectoresDesasociar;

    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Each method below opens its own EntityManager from this factory through getEntityManager and
     * closes it before returning.
     */
    public UsuarioService(EntityManagerFactory emf) {
        super(emf);
    }

    /**
     * Returns users whose sname contains nombre, sorted by sname. With no reader it queries all
     * users through the Criteria API; with a reader it delegates to the view service with the
     * reader's id. orden 0 sorts ascending and any other value descending. Any exception is logged
     * and null is returned instead of a list.
     */
    public List filtrarUsuarios(String nombre, Lector lector, int orden) {
        logger.debug("[filtrarUsuarios] entrada::  nombre=" + nombre + ", lector=" + lector + ", lector=" + orden);
        EntityManager em = getEntityManager();
        List resultado = null;
        try {
            if (lector == null) {
                logger.debug("[filtrarUsuarios]:: No tiene lector --> mediante JPA");
                CriteriaBuilder cb = em.getCriteriaBuilder();
                CriteriaQuery<Usuario> cq = cb.createQuery(Usuario.class);
                Root rootInci = cq.from(Usuario.class);
                // A conjunction of two true literals acts as a neutral seed. The name test can be
                // and-ed onto it, and when nombre is null or empty the where clause matches every
                // row.
                Predicate p1 = cb.and(
                        cb.literal(true), cb.literal(true));
                if (nombre != null && !nombre.equals("")) {
                    // Wraps nombre in % on both sides, so nombre "an" becomes the pattern "%an%"
                    // and matches any sname containing "an".
                    p1 = cb.and(cb.like(rootInci.get(Usuario_.sname), "%" + nombre + "%"), p1);
                }
                cq.where(p1);
                if (orden == 0) {
                    cq.orderBy(cb.asc(rootInci.get(Usuario_.sname)));
                } else {
                    cq.orderBy(cb.desc(rootInci.get(Usuario_.sname)));
                }
                Query q = em.createQuery(cq);
                resultado = q.getResultList();

            } else {
                // The view branch does not use em, but em was opened above and is still closed in
                // the finally block.
                logger.debug("[filtrarUsuarios]:: Tiene lector --> Mediante vista");
                VistaUsuarioLectorService srvVistas = null;
                srvVistas = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
                resultado = srvVistas.ObtenerListaUsuariosFiltrados(nombre, lector.getIdLector(), orden);
            }
            logger.debug("[filtrarUsuarios] retorna::  resultado=" + resultado);
            return resultado;
        } catch (Exception e) {
            logger.error("[filtrarUsuarios]:: Error obtenido:", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
        // Reached only when the try block threw, because both successful branches return inside
        // it.
        return null;
    }

    /**
     * Same flow as filtrarUsuarios, but the optional filter is a group. A non-null group delegates
     * to GrupoService with the group's id, the name and the order flag. A null group queries all
     * users with the same Criteria query. Errors are logged and give null.
     */
    public List filtrarUsuariosGrupo(String nombre, Grupo gru, int orden) {
        logger.debug("[filtrarUsuariosGrupo] entrada::  nombre=" + nombre + ", grupo=" + gru + ", lector=" + orden);
        EntityManager em = getEntityManager();
        List resultado = null;
        try {
            if (gru == null) {
                logger.debug("[filtrarUsuariosGrupo]:: No tiene grupo --> mediante JPA");
                CriteriaBuilder cb = em.getCriteriaBuilder();
                CriteriaQuery<Usuario> cq = cb.createQuery(Usuario.class);
                Root rootInci = cq.from(Usuario.class);
                // Neutral true seed, as in filtrarUsuarios, so an empty or null nombre leaves
                // every user selected.
                Predicate p1 = cb.and(
                        cb.literal(true), cb.literal(true));
                if (nombre != null && !nombre.equals("")) {
                    p1 = cb.and(cb.like(rootInci.get(Usuario_.sname), "%" + nombre + "%"), p1);
                }
                cq.where(p1);
                if (orden == 0) {
                    cq.orderBy(cb.asc(rootInci.get(Usuario_.sname)));
                } else {
                    cq.orderBy(cb.desc(rootInci.get(Usuario_.sname)));
                }
                Query q = em.createQuery(cq);
                resultado = q.getResultList();

            } else {
                logger.debug("[filtrarUsuariosGrupo]:: Tiene lector --> Mediante vista");
                GrupoService srvGrp = null;
                srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
                resultado = srvGrp.obtenerListaUsuariosGrupoFiltrados(nombre, gru.getIdGrupo(), orden);
            }
            logger.debug("[filtrarUsuariosGrupo] retorna::  resultado=" + resultado);
            return resultado;
        } catch (Exception e) {
            logger.error("[filtrarUsuariosGrupo]:: Error obtenido:", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
        return null;
    }

    /**
     * Deletes a user and returns whether it succeeded. For special users it first clears that
     * user's flag on every reader the view lists for them, committing each reader in its own
     * transaction, and only then calls destroy. Those reader commits are already made when destroy
     * runs, so a destroy that fails does not restore the flags.
     */
    public boolean eliminarUsuario(Usuario borrame) {
        logger.debug("[eliminarUsuario] entrada::  usuario=" + borrame);
        try {
            if (esUsuarioEspecial(borrame)) {
                //Eliminar el identificador de usuario especial del lector
                VistaUsuarioLectorService srvVistas = null;
                srvVistas = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
                // Readers are looked up by the user's identificador, not by idEnLector.
                List<Lector> listaL = srvVistas.obtenerLectoresUsuario(borrame.getIdentificador());
                for (Lector lector : listaL) {
                    // Picks the flag from idEnLector. For example, 4503 clears trades and 4504
                    // clears blocked. Any value outside these five changes no flag, but the reader
                    // is still merged below.
                    if (borrame.getIdEnLector() == 4501) {
                        lector.setMaster1(Boolean.FALSE);
                    } else if (borrame.getIdEnLector() == 4502) {
                        lector.setMaster2(Boolean.FALSE);
                    } else if (borrame.getIdEnLector() == 4505) {
                        lector.setSecurity(Boolean.FALSE);
                    } else if (borrame.getIdEnLector() == 4503) {
                        lector.setTrades(Boolean.FALSE);
                    } else if (borrame.getIdEnLector() == 4504) {
                        lector.setBlocked(Boolean.FALSE);
                    }
                    // A fresh EntityManager and transaction per reader, so readers committed
                    // before a later failure stay committed.
                    EntityManager em = getEntityManager();
                    try {
                        em.getTransaction().begin();
                        em.merge(lector);
                        em.getTransaction().commit();
                    } finally {
                        if (em != null) {
                            em.close();
                        }
                    }
                }
            }
            // Orphan errors from destroy are logged here. A missing entity is caught by the outer
            // handler. Either gives false.
            try {
                destroy(borrame.getIdentificador());
            } catch (IllegalOrphanException ex) {
                logger.error("[eliminarUsuario]Error obtenido:", ex);
                return false;
            }
        } catch (NonexistentEntityException ex) {
            logger.error("[eliminarUsuario]Error obtenido:", ex);
            return false;
        }
        logger.debug("[eliminarUsuario] retorna::  usuario borrado");
        return true;
    }

    /**
     * Runs the named query Usuario.findBySname with nombre passed unchanged as the sname
     * parameter; no wildcards are added here. The EntityManager is closed even if the query
     * throws, and the exception then propagates.
     */
    public List<Usuario> getUsersByName(String nombre) {
        logger.debug("getUserByName");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createNamedQuery("Usuario.findBySname");
            q.setParameter("sname", nombre);
            List res = q.getResultList();
            return res;
        } finally {
            em.close();
        }
    }

    /**
     * Adds the user to a group and persists both sides. It returns false if the group is already
     * in the user's list, using List.contains and so the entities' equals. For special users it
     * first sets the matching flag on every reader of the group and of its sections and marks
     * those readers unsynchronised. It then merges all those readers, the user and the group in a
     * single transaction.
     */
    public boolean asociarUsuarioGrupo(Grupo gr, Usuario usr) {
        logger.debug("[asociarUsuarioGrupo] entrada::  grupo=" + gr + ", usuario=" + usr);
        EntityManager em = null;
        // Starts a null group list as empty so the contains check and the add below have a list to
        // work on.
        if (usr.getGrupoList() == null) {
            usr.setGrupoList(new ArrayList<Grupo>());
        }
        if (usr.getGrupoList().contains(gr)) {
            return false;
        }
        //al asociar un usuario especial se le asocia al lector que le corresponde
        if (usr.soyUsuarioEspecial()) {
            // getLectorListFromGrupo returns the same Lector instances that the group holds. Flags
            // set here are therefore present on the readers merged at the next call of it inside
            // the transaction.
            List<Lector> listalec = getLectorListFromGrupo(gr);
            for (Iterator it = listalec.iterator(); it.hasNext();) {
                Lector lect = (Lector) it.next();
                // Example: idEnLector 4502 sets master2. Only values 4501–4505 touch a flag, but
                // sincronizado is cleared for every reader of a special user.
                int idUsr = usr.getIdEnLector();
                if (idUsr == 4501) {
                    lect.setMaster1(Boolean.TRUE);
                } else if (idUsr == 4502) {
                    lect.setMaster2(Boolean.TRUE);
                } else if (idUsr == 4505) {
                    lect.setSecurity(Boolean.TRUE);
                } else if (idUsr == 4503) {
                    lect.setTrades(Boolean.TRUE);
                } else if (idUsr == 4504) {
                    lect.setBlocked(Boolean.TRUE);
                }
                lect.setSincronizado(Boolean.FALSE);
            }
        }
        try {
            em = getEntityManager();

            em.getTransaction().begin();
            // Both sides of the many-to-many link are updated in memory before merging, so the
            // merged user and group describe the same relation.
            usr.getGrupoList().add(gr);
            gr.getUsuarioList().add(usr);
            List<Lector> listalec = getLectorListFromGrupo(gr);
            for (Iterator it = listalec.iterator(); it.hasNext();) {
                Lector lect = (Lector) it.next();
                em.merge(lect);
            }

            // The merged copies are kept only for the final log line; callers still hold their own
            // instances.
            usr = em.merge(usr);
            gr = em.merge(gr);
            em.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("[asociarUsuarioGrupo]:: Error obtenido:", ex);
            return false;
        } finally {
            if (em != null) {
                em.close();
            }
        }
        logger.debug("[asociarUsuarioGrupo] retorna::  usuario " + usr + " asociado al grupo=" + gr + " OK");
        return true;
    }

    /**
     * In-memory form of asociarUsuarioGrupo. It adds the group to the user's list only if absent,
     * leaves the group's own user list untouched, and sets the same reader flags and sincronizado
     * as the persisting version. It returns true even when the group was already present; nothing
     * is merged.
     */
    public boolean asociarUsuarioGrupoSinGuardar(Grupo gr, Usuario usr) {
        logger.debug("[asociarUsuarioGrupoSinGuardar] entrada::  grupo=" + gr + ", usuario=" + usr);
        getEntityManager();
        if (usr.getGrupoList() == null) {
            usr.setGrupoList(new ArrayList<Grupo>());
        }
        if (!usr.getGrupoList().contains(gr)) {
            usr.getGrupoList().add(gr);
        }
        //al asociar un usuario especial se le asocia al lector que le corresponde
            if (usr.soyUsuarioEspecial()) {
                // Flags are set on the reader instances reachable from the group, so they reach
                // the database only if the caller later saves those readers.
                List<Lector> listalec = getLectorListFromGrupo(gr);
                for (Iterator it = listalec.iterator(); it.hasNext();) {
                    Lector lect = (Lector) it.next();
                    int idUsr = usr.getIdEnLector();
                    if (idUsr == 4501) {
                        lect.setMaster1(Boolean.TRUE);
                    } else if (idUsr == 4502) {
                        lect.setMaster2(Boolean.TRUE);
                    } else if (idUsr == 4505) {
                        lect.setSecurity(Boolean.TRUE);
                    } else if (idUsr == 4503) {

                        lect.setTrades(Boolean.TRUE);
                    } else if (idUsr == 4504) {
                        lect.setBlocked(Boolean.TRUE);
                    }

                    lect.setSincronizado(Boolean.FALSE);
                }
            }

        logger.debug("[asociarUsuarioGrupoSinGuardar] retorna::  usuario " + usr + " asociado al grupo=" + gr + " OK");
        return true;
    }

    /**
     * Decides whether a user may be attached to a reader. On a reader whose clase is 1, idEnLector
     * 4503 and 4504 are rejected. For idEnLector 4501–4505 the user is also rejected when the
     * reader's flag for that slot is already true, so each reader holds at most one user per
     * special slot. For example, a reader with master2 true rejects a 4502 user but accepts a 4501
     * user whose flag is false. Ordinary users pass both checks.
     */
    private boolean puedeAnyadirUsuario(Lector lec, Usuario usr) {
        logger.debug("[puedeAnyadirUsuario] entrada::  lector=" + lec + ", usuario=" + usr);
        if (lec.getClase() == 1) {
            if (usr.getIdEnLector() == 4503 || usr.getIdEnLector() == 4504) {
                System.out.println("no se puede añadir gestion a clase 3");
                return false;
            }
        }
        int idUsr = usr.getIdEnLector();
        // The range check keeps ordinary users away from the flag getters below.
        if (idUsr >= 4501 && idUsr <= 4505) { // es usuario especial
            //si lector contiene uno no puede añadir el otro
            if (idUsr == 4501 && lec.getMaster1()) {
                return false;
            }
            if (idUsr == 4502 && lec.getMaster2()) {
                return false;
            }
            if (idUsr == 4505 && lec.getSecurity()) {
                return false;
            }
            if (idUsr == 4503 && lec.getTrades()) {
                return false;
            }
            if (idUsr == 4504 && lec.getBlocked()) {
                return false;
            }
        }
        logger.debug("[puedeAnyadirUsuario] retorna::   OK");
        return true;
    }

    /**
     * Looks for usr in the reader's own user list by reference (==), not equals, so only the very
     * same instance counts as contained.
     */
    private boolean lectorContieneUsuarioDirecto(Lector lec, Usuario usr) {
        logger.debug("[lectorContieneUsuarioDirecto] entrada::  lector=" + lec + ", usuario=" + usr);
        List lista = lec.getUsuarioList();
        for (Iterator it = lista.iterator(); it.hasNext();) {
            Usuario object = (Usuario) it.next();
            if (object == usr) {
                logger.debug("[lectorContieneUsuarioDirecto] retorna::   SI");
                return true;
            }
        }
        logger.debug("[lectorContieneUsuarioDirecto] retorna::   NO");
        return false;
    }

    /**
     * Like lectorContieneUsuarioDirecto, but the candidate list comes from the view service for
     * the reader's id. The comparison is still by reference.
     */
    private boolean lectorContieneUsuario(Lector lec, Usuario usr) {
        logger.debug("[lectorContieneUsuario] entrada::  lector=" + lec + ", usuario=" + usr);
        VistaUsuarioLectorService srvVistas = null;
        srvVistas = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        List lista = srvVistas.obtenerUsuariosLector(lec.getIdLector());
        for (Iterator it = lista.iterator(); it.hasNext();) {
            Usuario object = (Usuario) it.next();
            if (object == usr) {
                logger.debug("[lectorContieneUsuario] retorna::   SI");
                return true;
            }
        }
        logger.debug("[lectorContieneUsuario] retorna::   NO");
        return false;
    }

    /**
     * Links a user directly to a reader and persists it. It returns false when puedeAnyadirUsuario
     * rejects the pair, when the reader is already in the user's list, or when the transaction
     * fails. On success both sides are updated, the special-slot flag is set, and the reader is
     * marked unsynchronised. The user and reader are then merged together.
     */
    public boolean asociarUsuarioALector(Lector lector, Usuario usr) {
        logger.debug("[asociarUsuarioALector] entrada::  lector=" + lector + ", usuario=" + usr);
        List lista = usr.getLectorList();
        // A null reader list is replaced with an empty list that is also set on the user, so the
        // contains and add calls below work on the user's own list.
        if (lista == null) {
            lista = new ArrayList<Lector>();
            usr.setLectorList(lista);
        }
        // The slot check runs before the duplicate check. A special user whose slot is already set
        // on this reader is therefore rejected even if it is already linked.
        if (puedeAnyadirUsuario(lector, usr)) {
            if (usr.getLectorList().contains(lector)) {
                return false;
            }
            usr.getLectorList().add(lector);
            lector.getUsuarioList().add(usr);

            int idUsr = usr.getIdEnLector();

            if (idUsr >= 4501 && idUsr <= 4505) { // es usuario especial
                if (idUsr == 4501) {
                    lector.setMaster1(Boolean.TRUE);
                } else if (idUsr == 4502) {
                    lector.setMaster2(Boolean.TRUE);
                } else if (idUsr == 4505) {
                    lector.setSecurity(Boolean.TRUE);
                } else if (idUsr == 4503) {
                    lector.setTrades(Boolean.TRUE);
                } else if (idUsr == 4504) {
                    lector.setBlocked(Boolean.TRUE);
                }
            }

            EntityManager em = null;
            try {
                em = getEntityManager();
                em.getTransaction().begin();
                // Set inside the transaction for every successful link, special user or not, so
                // the merged reader carries the unsynchronised state.
                lector.setSincronizado(Boolean.FALSE);
                usr = em.merge(usr);
                em.merge(lector);
                em.getTransaction().commit();
            } catch (Exception ex) {
                logger.error("[asociarUsuarioALector]:: Error obtenido:", ex);
                return false;
            } finally {
                if (em != null) {
                    em.close();
                }
            }
            logger.debug("[asociarUsuarioALector] retorna::   OK");
            return true;
        }
        logger.debug("[asociarUsuarioALector] retorna::   FALSE");
        return false;
    }

    /**
     * In-memory form of asociarUsuarioALector. It skips the puedeAnyadirUsuario check, adds the
     * reader only to the user's list and not to the reader's user list, and does not touch
     * sincronizado. It returns false only when the reader is already in the user's list.
     */
    public boolean asociarUsuarioALectorSinGuardar(Lector lector, Usuario usr) {
        logger.debug("[asociarUsuarioALectorSinGuardar] entrada::  lector=" + lector + ", usuario=" + usr);
        if (usr.getLectorList() == null) {
            usr.setLectorList(new ArrayList<Lector>());
        }
        if (usr.getLectorList().contains(lector)) {
            return false;
        }
        usr.getLectorList().add(lector);

        // Same idEnLector-to-flag mapping as the persisting version. A value outside 4501–4505
        // changes no flag.
        if (usr.getIdEnLector() == 4501) {
            lector.setMaster1(Boolean.TRUE);
        } else if (usr.getIdEnLector() == 4502) {
            lector.setMaster2(Boolean.TRUE);
        } else if (usr.getIdEnLector() == 4505) {
            lector.setSecurity(Boolean.TRUE);
        } else if (usr.getIdEnLector() == 4503) {
            lector.setTrades(Boolean.TRUE);
        } else if (usr.getIdEnLector() == 4504) {
            lector.setBlocked(Boolean.TRUE);
        }

        logger.debug("[asociarUsuarioALectorSinGuardar] retorna::   OK");
        return true;
    }

    /**
     * Returns the lowest idEnLector not yet in use. It walks users from Usuario.findAllOrder and
     * compares each value with the previous one plus one, so it relies on that query returning
     * users sorted by idEnLector. With values 1,2,3,5: anterior reaches 3, then 5 differs from 4
     * and no user has 4, so the loop breaks and the method returns 4. With no users it returns 1.
     * With 1,2,3 it returns 4.
     */
    public int getFreeIdentifier() {
        logger.debug("[getFreeIdentifier] entrada::");
        EntityManager em = null;
        int anterior = 0;
        int actual = 0;
        try {
            em = getEntityManager();
            Query q = em.createNamedQuery("Usuario.findAllOrder");
            List res = q.getResultList();
            if (res != null) {
                for (Iterator it = res.iterator(); it.hasNext();) {
                    Usuario usr = (Usuario) it.next();

                    actual = usr.getIdEnLector();
                    // On a gap, findUserbyIdEnLector confirms the missing value against the
                    // database, opening a separate EntityManager. Only a confirmed free value
                    // stops the walk; otherwise anterior jumps to actual and scanning continues.
                    if (actual != anterior + 1) {
                        if (findUserbyIdEnLector(anterior + 1) != null) {
                            anterior = actual;
                        } else {
                            break;
                        }
                    } else {
                        anterior = actual;
                    }

                }
            }
        } finally {
            if (em != null) {
                em.close();
            }
        }
        logger.debug("[getFreeIdentifier] retorna::  " + (anterior + 1));
        return anterior + 1;
    }
    
    /**
     * Check by identier and/or idEnLector if the user already exists
     *
     * @param identificador
     * @param idEnLector
     * @return true if the user alreay exists
     */
    public boolean findUserbyIdentifier(int identificador, int idEnLector) {
        logger.debug("[findUserbyIdentifier] entrada::  identificador=" + identificador + ", idEnLector=" + idEnLector);
        EntityManager em = null;
        Query q = null;
        try {
            em = getEntityManager();
            // An identificador of -1 selects the lookup by idEnLector alone. Any other value binds
            // both parameters to Usuario.findByIdentifierNotParam.
            if (identificador != -1) {
                q = em.createNamedQuery("Usuario.findByIdentifierNotParam");
                q.setParameter("Identificador", identificador);
                q.setParameter("IdEnLector", idEnLector);
            } else {
                q = em.createNamedQuery("Usuario.findByIdEnLector");
                q.setParameter("idEnLector", idEnLector);
            }
            try {
                // getSingleResult throws when there is no row and also when there is more than
                // one. Any exception here therefore yields false, and only exactly one match
                // yields true.
                Usuario res = (Usuario) q.getSingleResult();
            } catch (Exception e) {
                logger.debug("[findUserbyIdentifier] retorna::  NO ENCONTRADO");
                return false;
            }
        } finally {
            if (em != null) {
                em.close();
            }
        }
        logger.debug("[findUserbyIdentifier] retorna::  ENCONTRADO");
        return true;
    }

    /**
     * Finds a user by identificador using getResultList and takes the first element. Several
     * matches do not raise an error. It returns null when nothing matches or when the query
     * throws, which is logged.
     */
    public Usuario findUserbyId(int identificador) {
        logger.debug("[findUserbyId] entrada::  identificador=" + identificador);
        EntityManager em = null;
        try {
            em = getEntityManager();
            Query q = null;
            q = em.createNamedQuery("Usuario.findByIdentificador");
            q.setParameter("identificador", identificador);
            List res = q.getResultList();
            if (res != null && !res.isEmpty()) {
                logger.debug("[findUserbyIdentifier] retorna::  ENCONTRADO");
                return (Usuario) res.get(0);
            } else {
                logger.debug("[findUserbyIdentifier] retorna::  NO ENCONTRADO");
                return null;
            }
        } catch (Exception e) {
            logger.error("[findUserbyIdentifier]:: Error obtenido:", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
        return null;
    }

    /**
     * Finds a user by idEnLector with getSingleResult. No match, several matches or any other
     * exception all give null, and none of these is logged as an error.
     */
    public Usuario findUserbyIdEnLector(int idenLect) {
        logger.debug("[findUserbyId] entrada::  identificador=" + idenLect);
        EntityManager em = null;
        try {
            em = getEntityManager();
            Query q = null;
            q = em.createNamedQuery("Usuario.findByIdEnLector");
            q.setParameter("idEnLector", idenLect);

            Usuario res = (Usuario) q.getSingleResult();
            logger.debug("[findUserbyIdentifier] retorna::  ENCONTRADO");
            return res;
        } catch (Exception e) {

            logger.debug("[findUserbyIdentifier] retorna::  NO ENCONTRADO");
            return null;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Finds the user for a fingerprint match. nGlobalID is bound as sidentifier and nFingerID as
     * nid in Usuario.findByIdentifierNotNid. Null is returned when getSingleResult throws, for
     * example when there is no match or there are several. The query is built before the try, so
     * an error there propagates.
     */
    public Usuario findUserbyHuella(int nGlobalID, int nFingerID) {
        logger.debug("[findUserbyHuella] entrada::  globalId=" + nGlobalID + ", fingerId=" + nFingerID);
        EntityManager em = getEntityManager();
        Query q = em.createNamedQuery("Usuario.findByIdentifierNotNid");
        q.setParameter("sidentifier", nGlobalID);
        q.setParameter("nid", nFingerID);
        try {
            Usuario res = (Usuario) q.getSingleResult();
            logger.debug("[findUserbyHuella] retorna::  ENCONTRADO");
            return res;
        } catch (Exception e) {

            logger.debug("[findUserbyHuella] retorna:: NO ENCONTRADO");
            return null;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Builds a new list with the group's direct readers followed by the readers of each of its
     * sections. A reader reached both ways appears twice. Because the list is new, callers can
     * change it without altering the group, but its elements are the group's own Lector instances.
     */
    public List<Lector> getLectorListFromGrupo(Grupo gr) {
        logger.debug("getLectorListFromGrupo");
        List<Lector> resultado = new ArrayList<Lector>();
        resultado.addAll(gr.getLectorList());
        //cogemos tambien las secciones del grupo, y los lectores a las que están asociadas
        for (Seccion sec : gr.getSeccionList()) {
            resultado.addAll(sec.getLectorList());
        }
        return resultado;
    }

    /**
     * Removes the group from the user's list in memory only. The group's user list and the readers
     * are not touched, and nothing is saved.
     */
    public void eliminarUsuarioDeGrupoSolo(Grupo gr, Usuario usr) {
        logger.debug("eliminarUsuarioDeGrupoSolo");
        if (usr.getGrupoList() != null && usr.getGrupoList().contains(gr)) {
            usr.getGrupoList().remove(gr);
        }
    }

    /**
     * Removes the user from a group and from each reader of that group or its sections that
     * directly lists the user. Each such reader goes through eliminarUsuarioDeLectorDirecto, which
     * saves the user and that reader. A final edit saves the user with the group gone. It returns
     * false only if that final edit fails.
     */
    public boolean eliminarUsuarioDeGrupo(Grupo gr, Usuario usr) {
        logger.debug("[eliminarUsuarioDeGrupo] entrada::  grupo=" + gr + ", usuario=" + usr);
        List listaLectoresDirectos;

        logger.debug("[eliminarUsuarioDeGrupo]:: Se elimina el usuario del grupo.");
        eliminarUsuarioDeGrupoSolo(gr, usr);

        logger.debug("[eliminarUsuarioDeGrupo]:: Se elimina la unión directa del usuario de los lectores que estaban dentro del grupo.");
        listaLectoresDirectos = getLectorListFromGrupo(gr);
        if (listaLectoresDirectos != null) {
            for (Iterator it = listaLectoresDirectos.iterator(); it.hasNext();) {
                Lector object = (Lector) it.next();
                // The check reads the reader's user list, which eliminarUsuarioDeLectorDirecto
                // does not change. A reader listed twice by getLectorListFromGrupo is therefore
                // processed at each occurrence.
                if (lectorContieneUsuarioDirecto(object, usr)) {
                    eliminarUsuarioDeLectorDirecto(object, usr);
                }
            }
        }

        try {
            edit(usr);
        } catch (NonexistentEntityException ex) {
            logger.error("[eliminarUsuarioDeGrupo]:: Error obtenido:", ex);
            return false;
        } catch (Exception ex) {
            logger.error("[eliminarUsuarioDeGrupo]:: Error obtenido:", ex);
            return false;
        }
        logger.debug("[eliminarUsuarioDeGrupo] retorna::  OK");
        return true;
    }

    /**
     * In-memory form of eliminarUsuarioDeGrupo, and it returns true. It tests membership against
     * the user's reader list, which the inner call shrinks. A reader reached both directly and
     * through a section is therefore unlinked only once.
     */
    public boolean eliminarUsuarioDeGrupoSinGuardar(Grupo gr, Usuario usr) {
        logger.debug("[eliminarUsuarioDeGrupoSinGuardar] entrada::  grupo=" + gr + ", usuario=" + usr);
        List listaLectoresDirectos;

        logger.debug("[eliminarUsuarioDeGrupoSinGuardar]:: Se elimina el usuario del grupo.");
        eliminarUsuarioDeGrupoSolo(gr, usr);

        logger.debug("[eliminarUsuarioDeGrupoSinGuardar]:: Se elimina la unión directa del usuario de los lectores que estaban dentro del grupo.");
        listaLectoresDirectos = getLectorListFromGrupo(gr);
        if (listaLectoresDirectos != null) {
            for (Iterator it = listaLectoresDirectos.iterator(); it.hasNext();) {
                Lector object = (Lector) it.next();
                if (usr.getLectorList().contains(object)) {
                    eliminarUsuarioDeLectorSinGuardarDirecto(object, usr);
                }
            }
        }

        logger.debug("[eliminarUsuarioDeGrupoSinGuardar] retorna::  OK");
        return true;
    }

    /**
     * Removes a reader from the user's list and clears the user's special-slot flag on the reader,
     * for example master1 for 4501. It then saves the user through edit and merges the reader in a
     * separate transaction. If edit fails, the reader is not merged and false is returned, but the
     * in-memory changes remain.
     */
    public boolean eliminarUsuarioDeLectorDirecto(Lector lector, Usuario usr) {
        logger.debug("[eliminarUsuarioDeLectorDirecto] entrada::  lector=" + lector + ", usuario=" + usr);
        usr.getLectorList().remove(lector);

        if (usr.getIdEnLector() == 4501) {
            lector.setMaster1(Boolean.FALSE);
        } else if (usr.getIdEnLector() == 4502) {
            lector.setMaster2(Boolean.FALSE);
        } else if (usr.getIdEnLector() == 4505) {
            lector.setSecurity(Boolean.FALSE);
        } else if (usr.getIdEnLector() == 4503) {
            lector.setTrades(Boolean.FALSE);
        } else if (usr.getIdEnLector() == 4504) {
            lector.setBlocked(Boolean.FALSE);
        }
        EntityManager em = null;
        try {
            edit(usr);
            em = getEntityManager();
            em.getTransaction().begin();
            em.merge(lector);
            em.getTransaction().commit();
        } catch (NonexistentEntityException ex) {
            logger.error("[eliminarUsuarioDeLectorDirecto]:: Error obtenido:", ex);
            return false;
        } catch (Exception ex) {
            logger.error("[eliminarUsuarioDeLectorDirecto]::Error obtenido:", ex);
            return false;
        } finally {
            if (em != null) {
                em.close();
            }
        }
        logger.debug("[eliminarUsuarioDeLectorDirecto] retorna::  OK");
        return true;
    }

    /**
     * Unlinks a user from a reader, then removes the user from every group that the view reports
     * as linking that reader and that user. The groups are read before the reader link is removed
     * and saved. If the direct removal fails, groups are left alone and false is returned. Errors
     * from the final edit are only logged, and the method still returns true.
     */
    public boolean eliminarUsuarioDeLector(Lector lector, Usuario usr) {
        logger.debug("[eliminarUsuarioDeLector] entrada::  lector=" + lector + ", usuario=" + usr);
        Iterator iterador;

        VistaUsuarioLectorService srvVistas = null;
        srvVistas = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        List<Grupo> GruposUsuario = srvVistas.obtenerGruposDeLectorUsuario(lector.getIdLector(), usr.getIdentificador());

        logger.debug("[eliminarUsuarioDeLector]:: Elimina el usuario del lector.");
        if (eliminarUsuarioDeLectorDirecto(lector, usr)) {
            logger.debug("[eliminarUsuarioDeLector]:: Elimina el usuario de todos los grupos en los que estuviera el lector.");
            iterador = GruposUsuario.listIterator();
            while (iterador.hasNext()) {
                Grupo grupo = (Grupo) iterador.next();
                eliminarUsuarioDeGrupoSolo(grupo, usr);
            }

            try {
                edit(usr);
            } catch (NonexistentEntityException ex) {
                logger.error("[eliminarUsuarioDeLector]:: Error obtenido: ", ex);
            } catch (Exception ex) {
                logger.error("[eliminarUsuarioDeLector]:: Error obtenido: ", ex);
            }
            logger.debug("[eliminarUsuarioDeLector] retorna::  OK");
            return true;
        }
        logger.debug("[eliminarUsuarioDeLector] retorna::  NO OK");
        return false;
    }

    /**
     * Removes the link on both sides in memory, then saves the user and merges the reader. Unlike
     * eliminarUsuarioDeLectorDirecto, it leaves the reader's special-slot flags unchanged.
     */
    public boolean eliminarUsuarioRepetidoDeLector(Lector lector, Usuario usr) {
        logger.debug("[eliminarUsuarioRepetidoDeLector] entrada::  lector=" + lector + ", usuario=" + usr);
        EntityManager em = null;

        usr.getLectorList().remove(lector);
        lector.getUsuarioList().remove(usr);

        try {
            edit(usr);
            em = getEntityManager();
            em.getTransaction().begin();
            em.merge(lector);
            em.getTransaction().commit();
        } catch (NonexistentEntityException ex) {
            logger.error("[eliminarUsuarioRepetidoDeLector]:: Error obtenido:", ex);
            return false;
        } catch (Exception ex) {
            logger.error("[eliminarUsuarioRepetidoDeLector]:: Error obtenido:", ex);
            return false;
        } finally {
            if (em != null) {
                em.close();
            }
        }
        logger.debug("[eliminarUsuarioRepetidoDeLector] retorna::  OK");
        return true;
    }

    /**
     * Removes the reader from the user's list and clears the matching special-slot flag, in memory
     * only. The reader's own user list is not changed.
     */
    public void eliminarUsuarioDeLectorSinGuardarDirecto(Lector lector, Usuario usr) {
        logger.debug("[eliminarUsuarioDeLectorSinGuardarDirecto] entrada::  lector=" + lector + ", usuario=" + usr);
        usr.getLectorList().remove(lector);

        if (usr.getIdEnLector() == 4501) {
            lector.setMaster1(Boolean.FALSE);
        } else if (usr.getIdEnLector() == 4502) {
            lector.setMaster2(Boolean.FALSE);
        } else if (usr.getIdEnLector() == 4505) {
            lector.setSecurity(Boolean.FALSE);
        } else if (usr.getIdEnLector() == 4503) {
            lector.setTrades(Boolean.FALSE);
        } else if (usr.getIdEnLector() == 4504) {
            lector.setBlocked(Boolean.FALSE);
        }

        logger.debug("[eliminarUsuarioDeLectorSinGuardarDirecto] retorna::  OK");
    }

    /**
     * In-memory form of eliminarUsuarioDeLector. It asks the view for the linking groups first,
     * unlinks the reader, then drops each of those groups from the user's list. It returns true
     * regardless of what was removed.
     */
    public boolean eliminarUsuarioDeLectorSinGuardar(Lector lector, Usuario usr) {
        logger.debug("[eliminarUsuarioDeLectorSinGuardar] entrada::  lector=" + lector + ", usuario=" + usr);
        Iterator iterador;

        VistaUsuarioLectorService srvVistas = null;
        srvVistas = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        List<Grupo> GruposUsuario = srvVistas.obtenerGruposDeLectorUsuario(lector.getIdLector(), usr.getIdentificador());

        logger.debug("[eliminarUsuarioDeLectorSinGuardar]:: Elimina el usuario del lector.");
        eliminarUsuarioDeLectorSinGuardarDirecto(lector, usr);
        logger.debug("[eliminarUsuarioDeLectorSinGuardar]:: Elimina el usuario de todos los grupos en los que estuviera el lector.");
        iterador = GruposUsuario.listIterator();
        while (iterador.hasNext()) {
            Grupo grupo = (Grupo) iterador.next();
            eliminarUsuarioDeGrupoSolo(grupo, usr);
        }
        logger.debug("[eliminarUsuarioDeLectorSinGuardar] retorna::  OK");
        return true;
    }

    /**
     * Links the user to each reader of the section through asociarUsuarioALectorSinGuardar.
     * Readers already linked are skipped silently by that call, and this method returns true
     * regardless.
     */
    public boolean asociarUsuarioASeccionSinGuardar(Seccion sec, Usuario usr) {
        logger.debug("[asociarUsuarioASeccionSinGuardar] entrada::  seccion=" + sec + ", usuario=" + usr);
        if (usr.getLectorList() == null) {
            usr.setLectorList(new ArrayList<Lector>());
        }
        List<Lector> lista = sec.getLectorList();
        for (Iterator<Lector> it = lista.iterator(); it.hasNext();) {
            Lector lector = it.next();
            asociarUsuarioALectorSinGuardar(lector, usr);
        }
        logger.debug("[asociarUsuarioASeccionSinGuardar] retorna::  OK");
        return true;
    }

    public boolean eliminarUsuarioDeSeccionSinGuardar(Seccion sec, Usuario usr) {
        logger.debug("[eliminarUsuarioDeSeccionSinGuardar] entrada::  seccion=" + sec + ", usuario=" + usr);
        // A user with no reader list gets an empty one and the method returns false without
        // visiting the section's readers.
        if (usr.getLectorList() == null) {
            usr.setLectorList(new ArrayList<Lector>());
            return false;
        }
        List<Lector> lista = sec.getLectorList();
        // Each reader is fully unlinked in memory, including the groups the view reports for that
        // reader and user.
        for (Iterator<Lector> it = lista.iterator(); it.hasNext();) {
            Lector lector = it.next();
            eliminarUsuarioDeLectorSinGuardar(lector, usr);
        }
        logger.debug("[eliminarUsuarioDeSeccionSinGuardar] retorna::  OK");
        return true;
    }

    /**
     * Uses the current time as the cut-off for expired users.
     */
    public List<Usuario> findUsuariosCaducados() {
        return findUsuariosCaducados(new Date());
    }

    /**
     * Runs Usuario.findOld with fecha as fechaLimite. A null result list becomes an empty list,
     * while a query failure is logged and gives null.
     */
    public List<Usuario> findUsuariosCaducados(Date fecha) {
        logger.debug("[findUsuariosCaducados] entrada::  fecha=" + fecha);
        EntityManager em = null;
        try {
            em = getEntityManager();
            Query q = null;
            q = em.createNamedQuery("Usuario.findOld");
            q.setParameter("fechaLimite", fecha);
            List<Usuario> res = q.getResultList();
            if (res == null) {
                res = new ArrayList<Usuario>();
            }
            logger.debug("[findUsuariosCaducados] retorna::  res=" + res);
            return res;
        } catch (Exception e) {
            logger.error("[findUsuariosCaducados]:: Error obtenido:", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
        return null;
    }

    /**
     * Returns true as soon as one of the user's groups contains the reader directly or through one
     * of its sections. It returns false when none does, including when the user has no groups in
     * an empty list.
     */
    private boolean otrosGruposTienenEseLector(Usuario usr, Lector l) {
        logger.debug("[otrosGruposTienenEseLector] entrada::  lector=" + l + ", usuario=" + usr);
        List<Grupo> grp = usr.getGrupoList();
        for (Grupo grupo : grp) {
            if (grupo.getLectorList().contains(l)) {
                logger.debug("[otrosGruposTienenEseLector] retorna::  OK");
                return true;
            }

            List<Seccion> seccionesDelGrupo = grupo.getSeccionList();
            for (Seccion seccion : seccionesDelGrupo) {
                if (seccion.getLectorList().contains(l)) {
                    logger.debug("[otrosGruposTienenEseLector] retorna::  OK");
                    return true;
                }
            }
        }
        logger.debug("[otrosGruposTienenEseLector] retorna::  NO OK");
        return false;
    }

    /**
     * Null-safe wrapper over soyUsuarioEspecial: a null user counts as not special.
     */
    private boolean esUsuarioEspecial(Usuario usr) {
        logger.debug("esUsuarioEspecial");
        if (usr == null) {
            return false;
        }
        return usr.soyUsuarioEspecial();
    }

    /**
     * Starts a wizard session by creating all six lists, which discards any earlier draft or
     * computed changes. It then copies the user's current groups and readers into the drafts. A
     * null user leaves both drafts empty, so every existing link would later count as removed for
     * whatever user is applied.
     */
    public void asistenteInicializa(Usuario usr) {
        logger.debug("[asistenteInicializa] entrada:: usuario=" + usr);
        //borra el contenido anterior de las listas
        AsistenteListaGrupos = new ArrayList<Grupo>();
        AsistenteListaLectores = new HashSet<Lector>();

        AsistenteListaGruposAsociar = new ArrayList<Grupo>();
        AsistenteListaGruposDesasociar = new ArrayList<Grupo>();
        AsistenteListaLectoresAsociar = new ArrayList<Lector>();
        AsistenteListaLectoresDesasociar = new ArrayList<Lector>();
        //lee los datos actuales del usuario
        if (usr != null) {
            logger.debug("[asistenteInicializa]:: Se le pasa el lector, se lee la información de este.");
            AsistenteListaGrupos.addAll(usr.getGrupoList());
            AsistenteListaLectores.addAll(usr.getLectorList());
        }
        logger.debug("[asistenteInicializa] retorna::");
    }

    /**
     * Returns the live draft set, not a copy, so changes made by the caller alter the draft
     * directly.
     */
    public Collection<Lector> asistenteGetLectorList() {
        logger.debug("asistenteGetLectorList");
        return AsistenteListaLectores;
    }

    /**
     * Returns the live draft list. asistenteCalcularCambios reads it as the target group state.
     */
    public List<Grupo> asistenteGetGrupoList() {
        logger.debug("asistenteGetGrupoList");
        return AsistenteListaGrupos;
    }

    /**
     * Collects the readers implied by the draft groups, with each group's direct readers followed
     * by its sections' readers. The result is a plain list, so a reader reached several ways
     * appears several times.
     */
    public List<Lector> asistenteGetLectorListFromGrupos() {
        logger.debug("asistenteGetLectorListFromGrupos");
        Collection<Grupo> grp = asistenteGetGrupoList();
        List<Lector> lectorListUsr = new ArrayList<Lector>();
        for (Grupo grp2 : grp) {
            logger.debug("Lectores de los grupos.");
            lectorListUsr.addAll(grp2.getLectorList());

            logger.debug("Lectores de las secciones asociadas al grupo.");
            for (Seccion sec : grp2.getSeccionList()) {
                lectorListUsr.addAll(sec.getLectorList());
            }

        }
        return lectorListUsr;
    }

    /**
     * The draft group list is a List, so adding a group that is already present keeps two entries.
     * The persisting step later adds it to the user once, because asociarUsuarioGrupoSinGuardar
     * checks contains first.
     */
    public void asistenteAsociaraGrupo(Grupo gr) {
        logger.debug("asistenteAsociaraGrupo");
        AsistenteListaGrupos.add(gr);
    }

    /**
     * List.remove drops only the first occurrence, so a group added twice needs two removals to
     * leave the draft.
     */
    public void asistenteEliminarDeGrupo(Grupo gr) {
        logger.debug("asistenteEliminarDeGrupo");
        AsistenteListaGrupos.remove(gr);
    }

    public void asistenteVaciarGrupos() {
        logger.debug("asistenteVaciarGrupos");
        AsistenteListaGrupos.clear();
    }

    public void asistenteAsociarALector(Lector lec) {
        logger.debug("asistenteAsociarALector");
        AsistenteListaLectores.add(lec);
    }

    public void asistenteEliminarDeLector(Lector lec) {
        logger.debug("asistenteEliminarDeLector");
        AsistenteListaLectores.remove(lec);
    }

    /**
     * A section is expanded into its readers in the reader draft. The section itself is not
     * recorded, and later changes to its readers are not followed.
     */
    public void asistenteAsociarASeccion(Seccion sec) {
        logger.debug("asistenteAsociarASeccion");
        List<Lector> lista = sec.getLectorList();
        for (Iterator<Lector> it = lista.iterator(); it.hasNext();) {
            Lector lector = it.next();
            asistenteAsociarALector(lector);
        }
    }

    /**
     * Removes each of the section's readers from the draft, even a reader that was also added on
     * its own or through another section.
     */
    public void asistenteEliminarDeSeccion(Seccion sec) {
        logger.debug("asistenteEliminarDeSeccion");
        List<Lector> lista = sec.getLectorList();
        for (Iterator<Lector> it = lista.iterator(); it.hasNext();) {
            Lector lector = it.next();
            asistenteEliminarDeLector(lector);
        }
    }

    /**
     * Computes set differences between the user's current lists and the drafts. Example: current
     * groups {A,B} and draft groups {B,C} give Asociar {C} and Desasociar {A}; readers are handled
     * the same way. A null user leaves the previous results untouched.
     */
    private void asistenteCalcularCambios(Usuario usr) {
        logger.debug("asistenteCalcularCambios");
        if (usr != null) {
            List<Grupo> GruposIni = new ArrayList<Grupo>();
            List<Grupo> GruposFin = new ArrayList<Grupo>();
            List<Lector> LectoresIni = new ArrayList<Lector>();
            List<Lector> LectoresFin = new ArrayList<Lector>();

            // Null current lists are treated as empty, so every draft entry then counts as an
            // addition.
            if (usr.getGrupoList() != null) {
                GruposIni.addAll(usr.getGrupoList());
            }

            GruposFin.addAll(asistenteGetGrupoList());

            if (usr.getLectorList() != null) {
                LectoresIni.addAll(usr.getLectorList());

            }
            LectoresFin.addAll(asistenteGetLectorList());

            // Cleared first so repeated calls replace the results instead of adding to them.
            AsistenteListaGruposAsociar.clear();
            AsistenteListaGruposDesasociar.clear();
            AsistenteListaLectoresAsociar.clear();
            AsistenteListaLectoresDesasociar.clear();

            AsistenteListaGruposAsociar.addAll(GruposFin);
            AsistenteListaGruposAsociar.removeAll(GruposIni);
            AsistenteListaGruposDesasociar.addAll(GruposIni);
            AsistenteListaGruposDesasociar.removeAll(GruposFin);
            AsistenteListaLectoresAsociar.addAll(LectoresFin);
            AsistenteListaLectoresAsociar.removeAll(LectoresIni);
            AsistenteListaLectoresDesasociar.addAll(LectoresIni);
            AsistenteListaLectoresDesasociar.removeAll(LectoresFin);
        }
    }

    /**
     * Applies the wizard changes to the user in memory only, and the caller must save afterwards.
     * The differences are computed once before any change, then applied in a fixed order: group
     * removals, reader removals, group additions, reader additions. Removals cascade: a removed
     * group also unlinks the readers it reaches, and a removed reader also drops the groups the
     * view links to it.
     */
    public void asistenteAplicarCambios(Usuario usr) {
        logger.debug("asistenteAplicarCambios");
        if (usr != null) {
            asistenteCalcularCambios(usr);
            logger.debug("Borrado de grupos.");
            for (Grupo grp : AsistenteListaGruposDesasociar) {
                eliminarUsuarioDeGrupoSinGuardar(grp, usr);
            }

            logger.debug("Borrado de lectores.");
            for (Lector lec : AsistenteListaLectoresDesasociar) {
                eliminarUsuarioDeLectorSinGuardar(lec, usr);
            }

            logger.debug("Asociación de grupos.");
            // Adding a group for a special user also sets that user's flag on the group's readers,
            // through asociarUsuarioGrupoSinGuardar.
            for (Grupo grp : AsistenteListaGruposAsociar) {
                asociarUsuarioGrupoSinGuardar(grp, usr);
            }

            logger.debug("Asociación de lectores.");
            for (Lector lec : AsistenteListaLectoresAsociar) {
                asociarUsuarioALectorSinGuardar(lec, usr);
            }
        }
    }

    /**
     * Builds a preview of the wizard changes without changing the user, though it recomputes the
     * four change lists. Each OperacionUsuario key maps a group or reader name to a text. For
     * removed groups, the text lists the group's readers the user is directly linked to. For
     * removed readers, it lists the view's linking groups the user still belongs to. For
     * additions, it is the entity's toString. Entries are keyed by name, so two entities with the
     * same name share one entry. A null user gives an empty map.
     */
    public Map<OperacionUsuario, Map> asistenteObtenerDescripcionesCambios(Usuario usr) {
        logger.debug("[asistenteObtenerDescripcionesCambios] entrada::  usuario=" + usr);
        HashMap<OperacionUsuario, Map> resultado = new HashMap<OperacionUsuario, Map>();
        HashMap<String, String> operaciones = new HashMap<String, String>();
        String CadenaConsecuencias = "";
        if (usr != null) {
            asistenteCalcularCambios(usr);

            operaciones.clear();

            for (Grupo grp : AsistenteListaGruposDesasociar) {
                CadenaConsecuencias = "";

                List listaLectoresDirectos = getLectorListFromGrupo(grp);
                if (listaLectoresDirectos != null) {
                    for (Iterator it = listaLectoresDirectos.iterator(); it.hasNext();) {
                        Lector object = (Lector) it.next();
                        // Only readers already in the user's reader list are named, since only
                        // those are affected by removing the group.
                        if (usr.getLectorList().contains(object)) {
                            // The names are joined with BaseUtils.ConcatenaCadena, passing a comma
                            // as the separator argument.
                            CadenaConsecuencias = BaseUtils.ConcatenaCadena(CadenaConsecuencias, object.getNombre(), ",");
                        }
                    }
                }

                operaciones.put(grp.getNombre(), CadenaConsecuencias);
            }
            // A clone is stored because operaciones is cleared and reused for the next category.
            // Storing the map itself would leave every key sharing one emptied map.
            resultado.put(OperacionUsuario.GRUPO_DESASOCIAR, (HashMap) operaciones.clone());
            operaciones.clear();

            for (Lector lec : AsistenteListaLectoresDesasociar) {
                CadenaConsecuencias = "";
                VistaUsuarioLectorService srvVistas = null;
                srvVistas = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
                // The view is asked which groups link this reader to this user. The next check
                // keeps only those the user currently belongs to.
                List<Grupo> GruposUsuario = srvVistas.obtenerGruposDeLectorUsuario(lec.getIdLector(), usr.getIdentificador());
                Iterator iterador = GruposUsuario.listIterator();
                while (iterador.hasNext()) {
                    Grupo grupo = (Grupo) iterador.next();
                    if (usr.getGrupoList() != null && usr.getGrupoList().contains(grupo)) {
                        CadenaConsecuencias = BaseUtils.ConcatenaCadena(CadenaConsecuencias, grupo.getNombre(), ",");
                    }
                }
                operaciones.put(lec.getNombre(), CadenaConsecuencias);
            }
            resultado.put(OperacionUsuario.LECTOR_DESASOCIAR, (HashMap) operaciones.clone());
            operaciones.clear();

            for (Grupo grp : AsistenteListaGruposAsociar) {
                operaciones.put(grp.getNombre(), grp.toString());
            }
            resultado.put(OperacionUsuario.GRUPO_ASOCIAR, (HashMap) operaciones.clone());
            operaciones.clear();

            for (Lector lec : AsistenteListaLectoresAsociar) {
                operaciones.put(lec.getNombre(), lec.toString());
            }
            resultado.put(OperacionUsuario.LECTOR_ASOCIAR, (HashMap) operaciones.clone());
        }
        logger.debug("[asistenteObtenerDescripcionesCambios] retorna::  resultado=" + resultado);
        return resultado;
    }

    /**
     * Stops at the first user whose soyMaster1 is true and returns true. An empty list returns
     * false.
     */
    public boolean listaUsuariosContieneMaster1(List<Usuario> listaUsu) {
        boolean resultado = false;
        Iterator iter = listaUsu.iterator();
        while (iter.hasNext() && !resultado) {
            Usuario usu = (Usuario) iter.next();
            if (usu.soyMaster1()) {
                resultado = true;
            }
        }
        return resultado;
    }

    /**
     * Lists the other users who already have this proximity code, as their snames each preceded by
     * a space; an empty string means no clash. The user with identificador idUsr is skipped, so
     * editing a user does not clash with itself. For example, users "alpha" and "beta" sharing the
     * code, checked with alpha's id, give " beta". A null idUsr skips only users whose
     * identificador is also null.
     */
    public String esCodProximidadDuplicado(String codProximidad, Integer idUsr) {
        String userName = "";
        EntityManager em = getEntityManager();
        try {
            Query q = em.createNamedQuery("Usuario.findByCodigoProximidad");
            q.setParameter("codigoProximidad", codProximidad);
            List l = q.getResultList();
            for (Iterator it = l.iterator(); it.hasNext();) {
                Usuario usr = (Usuario) it.next();
                if (Objects.equals(usr.getIdentificador(), idUsr)) {
                    continue;
                }
                userName += " " + usr.getSname();
            }
        } finally {
            em.close();
        }
        return userName;
    }

    /**
     * Same duplicate check as esCodProximidadDuplicado, applied to the keypad code through
     * Usuario.findByCodigoTeclado. It returns space-prefixed snames of the other holders, or an
     * empty string.
     */
    public String esCodTecladoDuplicado(String codTeclado, Integer idUsr) {
        String userName = "";
        EntityManager em = getEntityManager();
        try {
            Query q = em.createNamedQuery("Usuario.findByCodigoTeclado");
            q.setParameter("codigoTeclado", codTeclado);
            List l = q.getResultList();
            for (Iterator it = l.iterator(); it.hasNext();) {
                Usuario usr = (Usuario) it.next();
                if (Objects.equals(usr.getIdentificador(), idUsr)) {
                    continue;
                }
                userName += " " + usr.getSname();
            }
        } finally {
            em.close();
        }
        return userName;
    }

    /**
     * Returns the users whose bfinger1 is not null, built as a Criteria query. The EntityManager
     * is closed before the result is checked, and a null result is turned into an empty list.
     */
    public List findUsuariosConHuella1() {
        EntityManager em = getEntityManager();
        List<Usuario> results;
        try {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<Usuario> cq = cb.createQuery(Usuario.class);
            Root rootInci = cq.from(Usuario.class);
            Predicate p1 = cb.isNotNull(rootInci.get(Usuario_.bfinger1));
            cq.where(p1);
            Query q = em.createQuery(cq);
            results = q.getResultList();
        } finally {
            em.close();
        }
        if (results == null) {
            results = new ArrayList<Usuario>();
        }
        logger.debug("[findUsuariosConHuella1] retorna::  results=" + results);
        return results;
    }
}
