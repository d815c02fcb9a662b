/*
 * Maps authorization event codes to the regular expressions of the event words they match;
 * ALLEVENTS joins every other constant's alternatives with "|".
 */
package com.torravio.authorizations.types;

public enum AuthorizationsTypes {

    AUTORIZACION(3,"AUTORIZACION"),
    NEGACION(2,"NEGAR|NEGACION"),
    NOTIFICACION(1,"NOTIFICACION|NOTIFICAR"), 
    EXECUTERULE(4,"EJECUTAR"),
    WITHOUTEVENT(0,""),
    ALLEVENTS(0,"AUTORIZACION|NEGAR|NEGACION|NOTIFICACION|NOTIFICAR|EJECUTAR");

    private Integer event;
    private String regexEvent;

    private AuthorizationsTypes(Integer pevent,String regexEvent)
    {
        this.event = pevent;
        this.regexEvent=regexEvent;
    }

    /**
     * The first constant with an equal code wins, so code 0 gives WITHOUTEVENT, never ALLEVENTS.
     * An unknown or null code also gives WITHOUTEVENT.
     */
    public static AuthorizationsTypes getAuthorizationsTypes(Integer event) {
     for (AuthorizationsTypes authtypes:AuthorizationsTypes.values()) {
        if (authtypes.getEvent().equals(event)) {
          return authtypes;
        }
     }
     return AuthorizationsTypes.WITHOUTEVENT;
    }

    public Integer getEvent() {
        return event;
    }
    
    public String getregexEvent(){
	return regexEvent;
    }
}
