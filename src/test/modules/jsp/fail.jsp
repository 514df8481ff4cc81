<% if (true) throw new IllegalStateException("page failed"); %>
