<%@ taglib prefix="j" uri="http://jsptest/jar" %>jar=<j:upper>abc</j:upper>
