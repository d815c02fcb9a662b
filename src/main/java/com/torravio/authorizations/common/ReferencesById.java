/*
 * Keeps a process-wide map of reference strings in use, so one caller at a time holds a given
 * reference. isValidProcess claims a reference and returns true only if it was free.
 * removeReference releases it and wakes threads waiting on its stored object, which is the
 * reference string first registered and which obtainObjectReference returns. lockMap waits on such
 * an object for at most 200 seconds, and freeMap notifies all its waiters.
 */
package com.torravio.authorizations.common;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permite trabajar y validar el acceso concurrente
 */
public final class ReferencesById {

	private static final Logger log=LoggerFactory.getLogger(ReferencesById.class);
	
    private ReferencesById() {

    }

    /**
     * Created lazily, and read or changed only inside methods that hold the class lock.
     */
    private static Map<String, Object> referencias = null;

    private synchronized static boolean validateReference(final String referencia) {

        if (referencias == null) {

            referencias = new HashMap<String, Object>();

        }

        boolean isExecute = !referencias.containsKey(referencia);

        if (isExecute) {

            referencias.put(referencia, referencia);

        }

        return isExecute;

    }

    public synchronized static Object obtainObjectReference(final String reference) {

        Object obj = null;

        if (referencias != null) {

            obj = referencias.get(reference);

        }

        return obj;

    }

    public static void lockMap(Object obj) throws InterruptedException {

        synchronized (obj) {

            obj.wait(200000);

        }

    }

    public static void freeMap(Object obj) throws InterruptedException {

        synchronized (obj) {

            obj.notifyAll();

        }

    }

    public static boolean isValidProcess(final String referencia) {

        synchronized (ReferencesById.class) {
          
        	  return validateReference(referencia);
        	    
        }       
        
    }

    public synchronized static void removeReference(String reference) {
        if (referencias != null) {
            // With no entry, obj is null and synchronized(null) in freeMap throws
            // NullPointerException; the catch logs it after the entry has already been removed.
            Object obj = obtainObjectReference(reference);
            try {
                referencias.remove(reference);
                freeMap(obj);
            }
            catch (Exception e) {
                log.info("No existe bloqueo");

            }

        }

    }
    
    public synchronized static void cleanReference() {
    	if (referencias != null) {
    		referencias.clear();
    	}
    }
}
