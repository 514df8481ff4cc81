/*
 * Wraps an Ajp13Request as request header data, keeping a typed reference so callers get the AJP13
 * request back without casting.
 */
package jeus.servlet.engine;

import jeus.servlet.ajp13.Ajp13Request;

public class Ajp13RequestHeaderAdaptor extends RequestHeaderAdaptor {

    private Ajp13Request ajp13Request;

    public Ajp13RequestHeaderAdaptor(Ajp13Request ajp13Request) {
        super(ajp13Request);
        this.ajp13Request = ajp13Request;
    }

    public Ajp13Request getAjp13Request() {
        return ajp13Request;
    }
}
