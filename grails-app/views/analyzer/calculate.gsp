<html>
<head><title>Upgrade analysis</title>
<script>
function post(url, data, done) {
    var request = new XMLHttpRequest();
    request.open("POST", url);
    request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    request.onload = function () { if (done) { done(request.responseText); } };
    request.send(Object.keys(data).map(function (key) {
        return encodeURIComponent(key) + "=" + encodeURIComponent(data[key]);
    }).join("&"));
}
function showLog(file, type) {
    post("/analyzer/log", {file: file, configId: "${config.id}", type: type}, function (html) {
        document.getElementById("log").innerHTML = html;
    });
    return false;
}
</script>
</head>
<body>
<p><a href="/analyzer/index">All projects</a></p>
<h1>Upgrade analysis</h1>
<p>Source: ${config.sourceDir}<br>Destination: ${config.destinationDir}<br>Current: ${config.currentDir}<br>
Subversion checkout: ${config.svnCheckout}</p>
<table border="1">
<tr><th>Current path</th><th>Core path</th><th>Source / destination</th><th>Current / destination</th>
<th>No matching source</th><th>Same source and destination</th><th>Status</th><th>Diff</th><th>Log</th></tr>
<% def statuses = com.cytaza.upgrade.ProjectFileStatus.list()
   config.files.each { file -> %>
<tr>
    <td>${file.currentPath}</td>
    <td>${file.corePath ?: ''}</td>
    <td>${file.sourceDestinationChanges ?: ''}</td>
    <td>${file.currentDestinationChanges ?: ''}</td>
    <td>${file.hasNoMatchingSourceFile ? 'yes' : ''}</td>
    <td>${file.hasSameSourceAndDestination ? 'yes' : ''}</td>
    <td><select onchange="post('/analyzer/statusUpdate', {fileId: '${file.id}', status: this.value})">
        <option value=""></option>
        <% statuses.each { status -> %>
        <option value="${status.name}" ${file.status?.id == status.id ? 'selected' : ''}>${status.name}</option>
        <% } %>
    </select></td>
    <td><% ["3-way", "source-destination", "source-current", "current-destination"].each { diffType -> %>
        <button data-file="${file.currentPath}" onclick="post('/analyzer/diff', {file: this.dataset.file, configId: '${config.id}', diffType: '${diffType}'})">${diffType}</button>
    <% } %></td>
    <td><% ["CURRENT", "SOURCE", "DESTINATION"].each { type -> %>
        <a href="#log" data-file="${file.currentPath}" onclick="return showLog(this.dataset.file, '${type}')">${type}</a>
    <% } %></td>
</tr>
<% } %>
</table>
<h2>Log</h2>
<div id="log"></div>
</body>
</html>
