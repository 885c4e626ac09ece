/*
 * Checks AnalyzerController end to end over HTTP on the program that RunningAnalyzer starts, with
 * three small git repositories as the source, destination and current folders. @Stepwise runs the
 * features in their written order and skips the rest after a failure, and the later features rely
 * on that: the calculate feature saves a ProjectConfig and keeps its id in the shared configId,
 * which index, show, statusUpdate, diff and log all reuse. The row helper pulls one file's table
 * cells out of a rendered page, so most assertions compare lists of cell texts.
 */
package com.cytaza.upgrade

import spock.lang.Shared
import spock.lang.Specification
import spock.lang.Stepwise

import java.nio.file.Files

import static com.cytaza.upgrade.RunningAnalyzer.*

@Stepwise
class AnalyzerControllerSpec extends Specification {

    static final String FOO = "src/main/java/com/x/Foo.java"
    static final String APP_XML = "src/main/other/b/conf/app.xml"
    static final String ADDED = "src/main/java/com/x/Added.java"

    // @Shared because setupSpec fills these once and every feature reads them. Plain fields would
    // be reset for each feature.
    @Shared File source, destination, current, diffMerge
    @Shared long configId

    def setupSpec() {
        start()
        source = gitRepo("source", ["core/$FOO": "a\nb\nc\n",
                                    "core/src/main/resources/a/conf/app.xml": "<a/>\n",
                                    "core/src/main/resources/b/conf/app.xml": "<b/>\n"], "PROJ-3 core release")
        destination = gitRepo("destination", ["core/$FOO": "a\nb\nc\nd\ne\n",
                                              "core/src/main/resources/a/conf/app.xml": "<a/>\n",
                                              "core/src/main/resources/b/conf/app.xml": "<b/>\n",
                                              "core/$ADDED": "new\n"], "PROJ-4 developers' work")
        // Current keeps its files under web/, while the other two use core/. Its app.xml sits at
        // another path with the <b/> content. readme.txt must stay out of the analysis. The commit
        // message holds markup and two issue keys for the log feature.
        current = gitRepo("current", ["web/$FOO": "a\nX\nc\nd\ne\nf\n",
                                      "web/$APP_XML": "<b/>\n",
                                      "web/$ADDED": "new\n",
                                      "web/src/main/readme.txt": "skipped\n"], "PROJ-12 custom <b>Foo</b>, port of JIVE-7")
        diffMerge = folder("diffmerge", [:])
        // The diffmerge folder only needs diffmerge.sh. The diff feature reads the diffmerge.log
        // it leaves beside itself.
        Files.copy(new File("stubs/diffmerge/diffmerge.sh").toPath(), new File(diffMerge, "diffmerge.sh").toPath())
    }

    def "start serves index with the form for a new project"() {
        expect:
        get("/").contains('<form method="post" action="/analyzer/calculate">')
    }

    def "calculate analyses the folders and stores the result"() {
        when:
        String page = post("/analyzer/calculate", [sourceDir: source, destinationDir: destination, currentDir: current,
                                                   diffMergePath: diffMerge, jiraProjectUrl: "https://jira.example.com/browse/PROJ"])
        // withNewSession reads the stored config outside any request session. The id then carries
        // over to every later feature through @Shared.
        configId = ProjectConfig.withNewSession { ProjectConfig.findByCurrentDir(current.path).id }

        then:
        row(page, FOO) == [FOO, "core/$FOO", "2 (+)", "1 (+), 2 (-)", "", ""]
        // APP_XML has no identical path in core. It is paired with b/conf/app.xml, which shares
        // its b/conf/app.xml tail and its <b/> content, and not with a/conf/app.xml.
        row(page, APP_XML) == [APP_XML, "core/src/main/resources/b/conf/app.xml", "SAME", "SAME", "", "yes"]
        row(page, ADDED) == [ADDED, "core/$ADDED", "", "SAME", "yes", ""]
        !page.contains("readme.txt")
        // Current is a git repository rather than an svn working copy, so the page reports false.
        // SubversionLogJobSpec covers the true case.
        page.contains("Subversion checkout: false")
    }

    // A trailing slash on currentDir must not leave a leading slash in the relative paths, so the
    // first cell must still equal FOO exactly.
    def "calculate gives paths inside web/ when the current folder ends in a slash"() {
        expect:
        row(post("/analyzer/calculate", [sourceDir: source, destinationDir: destination, currentDir: "$current/",
                                         jiraProjectUrl: "https://jira.example.com/browse/PROJ"]), FOO)[0] == FOO
    }

    def "calculate shows index again with the error of a bad field"() {
        when:
        String page = post("/analyzer/calculate", [sourceDir: source, destinationDir: destination, currentDir: currentDir,
                                                   diffMergePath: "", jiraProjectUrl: jiraProjectUrl])

        then:
        page.contains('<ul class="errors">')
        page.contains(error)

        where:
        currentDir              | jiraProjectUrl                  || error
        "/no/such/folder"       | "https://jira.example.com/PROJ" || "currentDir: '/no/such/folder' is not valid (invalidDirectory)"
        // current.path is already taken by the config that the calculate feature saved, so the
        // unique constraint fails. This row depends on the @Stepwise order.
        current.path            | "https://jira.example.com/PROJ" || "currentDir: '$current.path' is not valid (unique)"
        // An empty new folder passes the directory checks. The empty jiraProjectUrl reaches the
        // controller as null because the server's form parser turns empty values into null, so the
        // nullable constraint is reported.
        folder("other", [:]).path | ""                            || "jiraProjectUrl: 'null' is not valid (nullable)"
    }

    def "index lists the saved config and show reopens its analysis"() {
        expect:
        get("/analyzer/index").contains("<a href=\"/analyzer/show/$configId\">$current.path</a>")
        row(get("/analyzer/show/$configId"), FOO)[1] == "core/$FOO"
    }

    def "statusUpdate stores the file's status"() {
        given:
        String fileId = (get("/analyzer/show/$configId") =~ /fileId: '(\d+)'/)[0][1]

        expect:
        post("/analyzer/statusUpdate", [fileId: fileId, status: "Merged"]) == '{ "updateCount" : "1" }'
        get("/analyzer/show/$configId").contains('<option value="Merged" selected>')
    }

    def "diff starts diffmerge with the files of the diff type"() {
        given:
        File log = new File(diffMerge, "diffmerge.log")
        // The old log is removed so that waitFor only sees the run started by this row. diffmerge
        // runs after the answer has been sent, hence the polling.
        log.delete()
        Map paths = [source: "$source/core/$FOO", current: "$current/web/$FOO", destination: "$destination/core/$FOO"]

        when:
        String answer = post("/analyzer/diff", [file: FOO, configId: configId, diffType: diffType])

        then:
        answer == "<xml>Done</xml>"
        // Waiting for the trailing newline keeps the next line from reading a half-written log.
        waitFor(10) { log.exists() && log.text.endsWith("\n") }
        // Each path must exist and appear in the order that the diff type names its parts. For
        // example, source-current gives source then current.
        log.text.trim() == "diffmerge.sh --nosplash " + files.collect { paths[it] + " (exists)" }.join(" ")

        where:
        diffType              || files
        "3-way"               || ["source", "current", "destination"]
        "source-destination"  || ["source", "destination"]
        "source-current"      || ["source", "current"]
        "current-destination" || ["current", "destination"]
    }

    def "log shows the repository's git log with issue keys linked and markup escaped"() {
        when:
        String page = get("/analyzer/log?file=$FOO&configId=$configId&type=$type")

        then:
        page.startsWith("<div><pre><small>commit ")
        // PROJ-12 links under the configured jiraProjectUrl, while JIVE-7, from another project,
        // links to issues.example.
        shown.every { page.contains(it) }

        where:
        type          || shown
        "CURRENT"     || ['<a href="https://jira.example.com/browse/PROJ-12" target="_blank">PROJ-12</a> custom &lt;b&gt;Foo&lt;/b&gt;',
                          '<a href="https://issues.example/browse/JIVE-7" target="_blank">JIVE-7</a>']
        "SOURCE"      || ['<a href="https://jira.example.com/browse/PROJ-3" target="_blank">PROJ-3</a>']
        "DESTINATION" || ['<a href="https://jira.example.com/browse/PROJ-4" target="_blank">PROJ-4</a>']
    }

    def "log refuses another type"() {
        expect:
        get("/analyzer/log?file=$FOO&configId=$configId&type=BAD") == "Error: Invalid type passed to log: BAD"
    }

    /** The text cells of the analysis row of a file. */
    private static List<String> row(String page, String currentPath) {
        // Splitting on <tr> gives one chunk per row. The chunk is picked by an exact <td>path</td>
        // cell, so a path that is only a prefix of another does not match.
        String cells = page.split("<tr>").find { it.contains("<td>$currentPath</td>") }
        // [^<]* captures only cells of plain text, so a cell that holds markup, such as a select
        // or a link, drops out of the list entirely.
        return (cells =~ /<td>([^<]*)<\/td>/).collect { it[1] }
    }
}
