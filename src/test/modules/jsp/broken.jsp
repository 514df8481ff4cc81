<% int x = "not an int"; %>
