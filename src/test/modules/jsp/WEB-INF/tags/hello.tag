<%@ attribute name="who" required="true" %>[hello ${who}]
