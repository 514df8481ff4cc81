package jeus.servlet.engine;

import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.message.ErrorMsgManager;

/**
 * Servlet instance 관리 pool
 * <code>maxInstancePoolSize를 넘는 커넥션에 대해 </code> 
 * <code> instance는 버려진다. (즉, 다른 connection이 점유하고 있는 instance에 대해서는.)</code>
 * <p> <code> freeInstancePool <-> activeInstancePool </code>
 * <code> 두개의 Pool로 관리하고 release 시에는 activeInstancePool도 해지한다.</code>
 *
 *
 */
@Deprecated
public class SmartInstancePool implements InstancePool {
    // servlet instance를 생성하기 위해 필요한
    private Class servletClass;
    private ServletConfig servletConfig;

    private Vector freeInstancePool;
    private Vector activeInstancePool;

    // instance 최대 갯수 (음수이면 제한 없음)
    private int maxInstancePoolSize;

    // 현재 instance의 갯수
    private int instancePoolSize;

    /**
     * firstObj goes into the free pool but is not counted in instancePoolSize.
     */
    public SmartInstancePool(int maxNumInstance, Class clazz, ServletConfig sc, Servlet firstObj) {
        maxInstancePoolSize = maxNumInstance;

        servletClass = clazz;  // 로딩된 class
        servletConfig = sc;

        freeInstancePool = new Vector();
        activeInstancePool = new Vector();
        freeInstancePool.addElement(firstObj);
    }

    @Override
    public synchronized Servlet getFreeInstance() throws ServletException {

        Servlet servlet = null;
        // free instance가 있으면 꺼내 쓰고, 없으면 새로 생성
        if (!freeInstancePool.isEmpty()) {
            // Taken from the head. putActiveInstance inserts at the head, so the most recently
            // returned instance is reused first.
            servlet = (Servlet) freeInstancePool.elementAt(0);
            freeInstancePool.removeElementAt(0);
            // 사용중인 인스턴스를 넣어서 풀링. destroy 되었을시나 릴리즈되었을시 모두 삭제함.
            activeInstancePool.addElement(servlet);
        } else {
            servlet = createFreeInstance();
        }

        return servlet;
    }

    private synchronized Servlet createFreeInstance() throws ServletException {
        try {
            // 인스턴스 생성
            Servlet servlet = (Servlet) servletClass.newInstance();
            servlet.init(servletConfig);
            // free inst. 생성. 리턴해줌.
            // max건수를 초과하면 이 pool에 반환되지 않으므로
            // 여기에서 하나를 실제 생성하고, 차후 바로 삭제하는 구조임.
            // max도 -1 일 수 있으므로 시스템적으로는 무조건 허용할 수 있는 수만큼은 사용가능해야.
            if (maxInstancePoolSize < 0 || maxInstancePoolSize > instancePoolSize) {
                // Only instances under the cap are tracked. Example: with max 2 and two already
                // counted, a third is created and served, then destroyed when returned.
                activeInstancePool.addElement(servlet);
                instancePoolSize++;
            }
            return servlet;
        } catch (Throwable t) {
                // Any failure from newInstance or init is wrapped in a ServletException naming the
                // servlet class.
                throw new ServletException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3233, servletClass.getName()), t);
        }
    }

    // active -> free
    @Override
    public synchronized void putActiveInstance(Servlet servlet) {
        // An instance not found in the active pool was never tracked, so it is destroyed instead
        // of kept.
        if (activeInstancePool.removeElement(servlet)) {
            freeInstancePool.insertElementAt(servlet, 0);
        } else {
            servlet.destroy();
        }
    }

    // remove all instances
    @Override
    public synchronized void release() {
        Servlet servlet;
        int n;

        n = freeInstancePool.size();
        for (n--; n >= 0; n--) {
            servlet = (Servlet) freeInstancePool.elementAt(n);
            servlet.destroy();
        }
        freeInstancePool.clear();
        // 사용중인 active instance도 destroy 한다.
        n = activeInstancePool.size();
        // Active instances are destroyed too, including ones still in use.
        for (n--; n >= 0; n--) {
            servlet = (Servlet) activeInstancePool.elementAt(n);
            servlet.destroy();
        }
        activeInstancePool.clear();
    }
}
