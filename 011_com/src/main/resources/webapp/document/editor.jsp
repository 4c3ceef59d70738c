<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><%--
  The onlyoffice document editor. DocumentServlet forwards here with the request attributes title
  (the document's name), configJson (the editor config with its signed token) and apiUrl (the
  document server's api.js, through this server).
--%><%
    String title = String.valueOf(request.getAttribute("title")).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= title %></title>
<style>html, body, #editor { height: 100%; margin: 0; }</style>
<script type="text/javascript" src="<%= request.getAttribute("apiUrl") %>"></script>
</head>
<body>
<div id="editor"></div>
<script type="text/javascript">
var config = <%= request.getAttribute("configJson") %>;
config.width = "100%";
config.height = "100%";
new DocsAPI.DocEditor("editor", config);
</script>
</body>
</html>
