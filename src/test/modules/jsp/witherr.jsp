<%@ page errorPage="err.jsp" %><% if (true) throw new RuntimeException("boom"); %>
