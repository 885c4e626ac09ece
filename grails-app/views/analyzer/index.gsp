<html>
<head><title>Upgrade analyzer</title></head>
<body>
<h1>Upgrade analyzer</h1>
<h2>Saved projects</h2>
<ul>
<% allConfigs.each { saved -> %>
    <li><a href="/analyzer/show/${saved.id}">${saved.currentDir}</a> (source ${saved.sourceDir}, destination ${saved.destinationDir})</li>
<% } %>
</ul>
<h2>New project</h2>
<% if (projectConfig?.hasErrors()) { %>
<ul class="errors">
    <% projectConfig.errors.fieldErrors.each { error -> %>
    <li>${error.field}: '${error.rejectedValue}' is not valid (${error.code})</li>
    <% } %>
</ul>
<% } %>
<form method="post" action="/analyzer/calculate">
<% ["sourceDir", "destinationDir", "currentDir", "diffMergePath", "jiraProjectUrl"].each { field -> %>
    <p><label>${field} <input type="text" name="${field}" size="60" value="${projectConfig?.getProperty(field) ?: ''}"></label></p>
<% } %>
    <p><input type="submit" value="Analyze"></p>
</form>
</body>
</html>
