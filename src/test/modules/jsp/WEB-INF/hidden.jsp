hidden p=<%= config.getInitParameter("p") %> name=<%= config.getServletName() %>
