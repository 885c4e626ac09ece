/*
 * Checks that SubversionLogJob stores each file's svn log for configs whose current folder is an
 * svn working copy, and that the log action shows that log. setupSpec builds a local repository
 * with svnadmin and commits web/Foo and web/Bar under a PROJ-5 message, so every later checkout
 * carries that history. The core folder is a plain folder used as both source and destination. The
 * features watch the job only through /analyzer/log and poll with waitFor because the job runs on
 * its own threads.
 */
package com.cytaza.upgrade

import spock.lang.Shared
import spock.lang.Specification

import static com.cytaza.upgrade.RunningAnalyzer.*

class SubversionLogJobSpec extends Specification {

    static final String FOO = "src/main/java/com/x/Foo.java"
    static final String BAR = "src/main/java/com/x/Bar.java"
    static final String ADDED = "src/main/java/com/x/Added.java"
    static final String LINK = '<a href="https://jira.example.com/browse/PROJ-5" target="_blank">PROJ-5</a>'

    @Shared File core, repository

    def setupSpec() {
        start()
        core = folder("svn-core", ["core/$FOO": "a\n", "core/$BAR": "b\n"])
        repository = new File(root, "svn-repository")
        run(root, "svnadmin", "create", repository.path)
        File working = checkout("svn-work")
        // folder() writes into the checkout made on the line before, since both use root/svn-work.
        folder("svn-work", ["web/$FOO": "a\n", "web/$BAR": "b\n"])
        run(working, "svn", "add", "-q", "web")
        run(working, "svn", "commit", "-q", "--non-interactive", "-m", "PROJ-5 customise Foo & Bar")
    }

    def "calculate on an svn working copy has the job store each file's log"() {
        given:
        File working = checkout("svn-calculate")

        when:
        post("/analyzer/calculate", [sourceDir: core, destinationDir: core, currentDir: working, jiraProjectUrl: "https://jira.example.com/browse/PROJ"])
        long configId = ProjectConfig.withNewSession { ProjectConfig.findByCurrentDir(working.path).id }

        then:
        waitFor(30) { log(configId, FOO).contains(LINK) }
        // The & in the commit message has to come back escaped as &amp;.
        log(configId, BAR).contains(LINK + " customise Foo &amp; Bar")
    }

    def "the scheduled run stores logs for files of another svn config that lack one, once svn can give them"() {
        given:
        File working = checkout("svn-scheduled")
        folder("svn-scheduled", ["web/$ADDED": "n\n"])
        // The config is saved straight through GORM instead of through calculate, so only the
        // scheduled run can fill its logs. ADDED exists on disk but is not under version control
        // yet.
        long configId = ProjectConfig.withTransaction {
            new ProjectConfig(sourceDir: core.path, destinationDir: core.path, currentDir: working.path, svnCheckout: true,
                    jiraProjectUrl: "https://jira.example.com/browse/PROJ")
                    .addToFiles(new ProjectFile(currentPath: FOO)).addToFiles(new ProjectFile(currentPath: ADDED))
                    .save(failOnError: true).id
        }

        expect:
        waitFor(90) { log(configId, FOO).contains(LINK) }
        // While svn cannot give a log for the file, the page shows this placeholder.
        log(configId, ADDED) == "<div><pre><small>Log not available yet.</small></pre></div>"

        when:
        run(working, "svn", "add", "-q", "web/$ADDED")
        run(working, "svn", "commit", "-q", "--non-interactive", "-m", "PROJ-6 add Added")

        // After the commit, a later scheduled run must fill the log that is still missing, so
        // files without a log are tried again on each run.
        then:
        waitFor(60) { log(configId, ADDED).contains("PROJ-6</a> add Added") }
    }

    private File checkout(String name) {
        File working = new File(root, name)
        run(root, "svn", "checkout", "-q", "file://" + repository.path, working.path)
        return working
    }

    private static String log(long configId, String file) {
        get("/analyzer/log?file=$file&configId=$configId&type=CURRENT")
    }
}
