package jeus.servlet.valve;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * <b>Valve</b> is a means for plugging into the
 * request
 *
 *<br>
 */


public interface Valve {

    /**
     * Valves form a singly linked chain. Each invoke passes the request to getNext() unless it
     * ends or rejects the request.
     */
    public Valve getNext();
    public void setNext(Valve valve);

    public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
    public void init() throws ValveException;
}
