<%@ taglib prefix="t" uri="http://jsptest/t" %><%@ taglib prefix="f" tagdir="/WEB-INF/tags" %><%@ include file="/WEB-INF/frag.jspf" %>
v1 el=${1 + 2} name=${param.name} tag=<t:upper>abc</t:upper> file=<f:hello who="${param.name}"/>
