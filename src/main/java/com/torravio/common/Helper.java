package com.torravio.common;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.sql.Timestamp;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Sesion y transaccion de Hibernate, una por hilo. Los registros son historicos: el vigente tiene
 * fhasta igual a ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP.
 */
public final class Helper {

    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    private static SessionFactory factory;

    private Helper() {
    }

    /**
     * The session factory is built once from hibernate.cfg.xml and hibernate.properties; the
     * tables that only native SQL reads are then made by schema.sql.
     */
    private static synchronized SessionFactory getFactory() {
        if (factory == null) {
            factory = new Configuration().configure().buildSessionFactory();
            try (Session session = factory.openSession()) {
                String script = FileHelper.readStream(Helper.class.getResourceAsStream("/schema.sql"));
                session.doWork(connection -> connection.createStatement().execute(script));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return factory;
    }

    public static Session getSession() {
        Session session = SESSION.get();
        if (session == null || !session.isOpen()) {
            session = getFactory().openSession();
            SESSION.set(session);
        }
        return session;
    }

    public static void beginTransaction() {
        getSession().beginTransaction();
    }

    public static boolean isTransactionActive() {
        return getSession().getTransaction().isActive();
    }

    public static void commitTransaction() {
        getSession().getTransaction().commit();
    }

    /**
     * The session is cleared too, so no entity of the undone work stays in it.
     */
    public static void rollbackTransaction() {
        if (isTransactionActive()) {
            getSession().getTransaction().rollback();
        }
        getSession().clear();
    }

    public static void flushTransaction() {
        getSession().flush();
    }

    public static SQLQuery createSQLQuery(String sql) {
        return getSession().createSQLQuery(sql);
    }

    public static Object getBean(Class<?> type, Serializable key) {
        return getSession().get(type, key);
    }

    public static void save(Object bean) {
        getSession().save(bean);
    }

    public static void update(Object bean) {
        getSession().update(bean);
    }

    public static void saveOrUpdate(Object bean) {
        getSession().saveOrUpdate(bean);
    }

    /**
     * Ends a current row: it is written again as the same row with fhasta = now.
     */
    public static void expire(Object bean) {
        Session session = getSession();
        session.delete(bean);
        session.flush();
        setFhasta(bean, ApplicationDates.getDBTimestamp());
        session.save(bean);
    }

    /**
     * Keeps pOld, a copy of pBean taken before the change, as a history row ending now, and
     * updates pBean.
     */
    public static void update(Object pBean, Object pOld) {
        setFhasta(pOld, ApplicationDates.getDBTimestamp());
        getSession().save(pOld);
        getSession().update(pBean);
    }

    private static void setFhasta(Object bean, Timestamp fhasta) {
        try {
            Object pk = bean.getClass().getMethod("getPk").invoke(bean);
            pk.getClass().getMethod("setFhasta", Timestamp.class).invoke(pk, fhasta);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("SIN FECHA HASTA EN " + bean.getClass().getName(), e);
        }
    }
}
