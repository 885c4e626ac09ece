/*
 * Periodically runs `svn log -v` on each project file's working-copy path and stores the output as
 * HTML in a ProjectFileSubversionLog, with JIRA issue keys turned into links. If the job data
 * carries a configId, every file of that config is processed. Otherwise only files still lacking a
 * log are processed, taken from every config that findAllBySvnCheckout(true) returns. Both paths end in
 * obtainSubversionLogsForConfigAndFile, which runs the process, waits for it and, when svn
 * succeeds, builds the markup and saves it.
 */
package upgrade.analyzer

import com.cytaza.upgrade.ProjectConfig
import com.cytaza.upgrade.ProjectFile
import com.cytaza.upgrade.ProjectFileSubversionLog
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class SubversionLogJob {

    private static Log log = LogFactory.getLog("grails.app.jobs.upgrade.analyzer.SubversionLogJob")

    /**
     * The Quartz plugin reads this flag and does not start a run while another run of this job is
     * still going.
     */
    def concurrent = false

    /**
     * In Quartz a repeatCount of 10 means 11 firings: the first comes after 30 s, then one every
     * 30 s.
     */
    static triggers = {
        simple startDelay: 30000l, repeatInterval: 30000l, repeatCount: 10
    }

    def execute(context) {
        log.info("=========================================================")
        log.info("============ Starting SubversionLogJob ==================")
        log.info("=========================================================")

        def configIdObj = context.mergedJobDataMap.get("configId")
        if (configIdObj != null) {
            // Configuration is specified, obtain SVN logs for all of its files
            obtainSubversionLogsForConfigId(new Long(configIdObj))

        } else {
            // Iterate through configs and search files without a log

            ProjectConfig.findAllBySvnCheckout(true).each { config ->
                config.files.each { file ->
                    if (file.subversionLog == null) {
                        log.debug("Obtaining SVN log for $file")
                        obtainSubversionLogsForConfigAndFile(config, file)
                    }
                }
            }
        }

        log.info("=========================================================")
        log.info("============ Finishing SubversionLogJob =================")
        log.info("=========================================================")
    }

    private void obtainSubversionLogsForConfigId(Long configId) {
        log.info("configId: $configId")
        def config = ProjectConfig.get(configId)

        config.files.each { file ->
            log.error("Processing log for ${file.currentPath}")
            obtainSubversionLogsForConfigAndFile(config, file)
        }
    }

    private void obtainSubversionLogsForConfigAndFile(ProjectConfig config, ProjectFile file) {
        // This string is only logged; the process below is built from a list.
        def command = "svn log -v ${config.currentDir}/web/${file.currentPath} "
        log.debug("VCS command: $command")
        // Pass the path as a single argument so it is not split on whitespace
        def proc = ["svn", "log", "-v", "${config.currentDir}/web/${file.currentPath}".toString()].execute()

        def initialSize = 8192
        def outStream = new ByteArrayOutputStream(initialSize)
        def errStream = new ByteArrayOutputStream(initialSize)
        // Both streams are drained while waiting, so a large log cannot fill the pipe and stall
        // the process.
        proc.waitForProcessOutput(outStream, errStream)
        if (proc.exitValue() != 0) {
            // Nothing is stored, so a later run tries the file again
            log.error("svn log failed for ${file.currentPath}: $errStream")
            return
        }

        // Turn issue keys of the JIRA project into links to the issues
        def jiraPrefix = config.jiraProjectUrl.tokenize("/").last()
        def urlPrefix = config.jiraProjectUrl.replaceFirst(jiraPrefix + "\$", "")
        // Escaping runs before links are inserted, so markup in commit messages is shown as text
        // while the generated anchors stay live.
        def withLinks = escapeHtml(outStream.toString()).replaceAll("($jiraPrefix-\\d+)", "<a href=\"$urlPrefix\$1\" target=\"_blank\">\$1</a>")
        def entry = '<div><pre><small>' + withLinks + '</small></pre></div>'
        log.debug(entry)
        new ProjectFileSubversionLog(logEntry: entry, file: file).save()
        log.debug("Created for file: " + file)
    }

    static String escapeHtml(String text) {
        // "&" is replaced first so the entities added by the later replacements are not escaped a
        // second time.
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
    }
}
