before <jsp:include page="sub/part.jsp"><jsp:param name="p" value="x"/></jsp:include> after
