package jeus.servlet.valve;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.annotation.Published;

/**
 * Convenience base class for implementation of the {@link Valve} interface.
 * <p/>
 * The <code>setNext()</code> and <code>getNext()</code> methods allow the
 * developer to specify the order in which Valves will receive invocation.
 * <p/>
 * Because ValveBase automatically passes on requests/responses to the next
 * Valve in the pipeline, if a Valve does not add any information to the response
 * or does not deny the request, the Valve doesn't need to override
 * <code>invoke()</code> method.
 *
 * @see Valve
 * @see Pipeline
 */
@Published
public abstract class ValveBase implements Valve {

    /**
     * The next valve in the pipeline to which we will pass any invocation
     * requests.
     */
    protected Valve next = null;

    /**
     * The pipeline to which this Valve is attached.
     */
    protected Pipeline pipeline = null;

    protected Map<String, String> valveParameterMap;

    public Map<String, String> getValveParameterMap() {
        return valveParameterMap;
    }

    public void setValveParameterMap(Map<String, String> valveParameterMap) {
        this.valveParameterMap = valveParameterMap;
    }

    public Valve getNext() {
        return next;
    }

    public void setNext(Valve valve) {
        this.next = valve;
    }

    public void invoke(HttpServletRequest request,
                       HttpServletResponse response)
            throws IOException, ServletException {
        // Pass request to the next Valve in the sequence
        getNext().invoke(request, response);
    }

    /**
     * Initializes this Valve, if necessary.
     *
     * @throws ValveException if the initialization of the Valve
     *                        should be aborted
     */
    public abstract void init() throws ValveException;

    public void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }
}
