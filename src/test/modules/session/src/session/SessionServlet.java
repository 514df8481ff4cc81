/*
 * Runs one session operation per GET, chosen by op. Its listeners record every lifecycle,
 * attribute, id-change and binding callback in one shared list, in the order the container fires
 * them. op=events prints that list and empties it, so a test can run operations and then read back
 * exactly which events they caused.
 */
package session;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.SessionTrackingMode;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.*;

/** One operation a request (op=...); session events are kept in order and shown by op=events. */
@WebServlet("/s")
public class SessionServlet extends HttpServlet {
	/**
	 * Static and copy-on-write, because callbacks and requests can run on different threads.
	 */
	static final List<String> events = new CopyOnWriteArrayList<>();

	@WebListener
	public static class Listener implements ServletContextListener, HttpSessionListener, HttpSessionAttributeListener, HttpSessionIdListener {
		/** web.xml names COOKIE only: URL tracking comes from here. */
		public void contextInitialized(ServletContextEvent e) {
			// Must happen while the context initializes; tracking modes cannot be changed after
			// that.
			e.getServletContext().setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE, SessionTrackingMode.URL));
		}
		public void sessionCreated(HttpSessionEvent e) { events.add("created " + e.getSession().getId()); }
		public void sessionDestroyed(HttpSessionEvent e) { events.add("destroyed " + e.getSession().getId()); }
		public void attributeAdded(HttpSessionBindingEvent e) { events.add("added " + e.getName() + "=" + e.getValue()); }
		public void attributeRemoved(HttpSessionBindingEvent e) { events.add("removed " + e.getName()); }
		public void attributeReplaced(HttpSessionBindingEvent e) { events.add("replaced " + e.getName() + "=" + e.getValue()); }
		public void sessionIdChanged(HttpSessionEvent e, String oldId) { events.add("changed " + oldId + ">" + e.getSession().getId()); }
	}

	public static class Bound implements HttpSessionBindingListener {
		public void valueBound(HttpSessionBindingEvent e) { events.add("bound " + e.getName()); }
		public void valueUnbound(HttpSessionBindingEvent e) { events.add("unbound " + e.getName()); }
		/**
		 * Gives the log fixed text, so storing a Bound value logs added name=B.
		 */
		public String toString() { return "B"; }
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String op = req.getParameter("op");
		// Only get and events avoid creating a session; any other op, even a missing or unknown
		// one, creates one, so s can be null only in those two cases.
		HttpSession s = req.getSession(!"get".equals(op) && !"events".equals(op));
		StringBuilder out = new StringBuilder();
		if ("set".equals(op)) {
			// value=b stores a Bound object, which adds bound and unbound entries for its name
			// alongside the attribute events.
			s.setAttribute(req.getParameter("name"), "b".equals(req.getParameter("value")) ? new Bound() : req.getParameter("value"));
			// encodeURL shows whether URL rewriting, enabled at context start, appends the session
			// id.
			out.append("new=").append(s.isNew()).append(" max=").append(s.getMaxInactiveInterval())
					.append(" timeout=").append(req.getServletContext().getSessionTimeout())
					.append(" url=").append(resp.encodeURL("s?op=get"));
		} else if ("get".equals(op)) {
			// With no existing session s is null here and the reply is none.
			out.append(s == null ? "none" : "value=" + s.getAttribute(req.getParameter("name")) + " new=" + s.isNew());
		} else if ("remove".equals(op)) {
			s.removeAttribute(req.getParameter("name"));
		} else if ("change".equals(op)) {
			// changeSessionId keeps the attributes and fires sessionIdChanged, logged as changed
			// old>new.
			out.append("id=").append(req.changeSessionId());
		} else if ("short".equals(op)) {
			// One second of inactivity lets a test wait for the container to expire the session
			// and log destroyed.
			s.setMaxInactiveInterval(1);
		} else if ("invalidate".equals(op)) {
			s.invalidate();
		} else if ("events".equals(op)) {
			// Clearing after the print means each events call shows only what happened since the
			// previous one.
			out.append(String.join("\n", events));
			events.clear();
		}
		resp.setContentType("text/plain");
		resp.getWriter().print(out);
	}
}
