dropped<jsp:forward page="sub/part.jsp"><jsp:param name="p" value="f"/></jsp:forward>
