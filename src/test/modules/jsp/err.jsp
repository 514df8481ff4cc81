<%@ page isErrorPage="true" %>err: <%= exception.getMessage() %> code=${requestScope["javax.servlet.error.status_code"]}
