/*
 * Compares a project's current web sources with a source tree and a destination tree and stores
 * the result per file, to help plan an upgrade. calculate walks every file under web/src/main of
 * the current directory and maps each path to a path in the source or destination tree with
 * translate. That method tries fixed path rewrites first and otherwise uses walkUpForBestResult to
 * search a FilesCache. Each pair is compared with the external diff and diffstat tools, and the
 * results are saved as ProjectFile rows on the ProjectConfig. The other actions read those rows
 * back: they update a file's status, open a graphical merge tool, or render version-control
 * history.
 */
package com.cytaza.upgrade

import groovy.io.FileType
import groovy.util.logging.Slf4j
import upgrade.analyzer.SubversionLogJob

import java.util.regex.Pattern

@Slf4j
class AnalyzerController {

    def index() {
        def allConfigs = ProjectConfig.list()
        render(view: "index", model: [allConfigs: allConfigs])
    }

    def show() {
        def config = ProjectConfig.get(params.id)
        render(view: "calculate",
            model:[config: config])
    }

    /**
     * The FilesCache objects are built once per request and shared by every translate call in the
     * walk. On validation errors the index view is shown again with the rejected config, and
     * nothing is scanned.
     */
    def calculate(ProjectConfig config) {
        if (config.hasErrors()) {
            def allConfigs = ProjectConfig.list()
            render(view: "index", model: [allConfigs: allConfigs, projectConfig : config])
            return

        }

        // Cache the files in the source and destination directories.
        FilesCache sourceFiles = new FilesCache(config.sourceDir)
        FilesCache destinationFiles = new FilesCache(config.destinationDir)

        String webPath = new File(config.currentDir, "web").absolutePath

        // Find all upgradeable files and find their corresponding source and destination files.
        new File(webPath + "/src/main/").eachFileRecurse(FileType.FILES) { file->
            if(isUpgradeableFile(file)) {
                // Makes the path relative to the web directory, e.g.
                // /p/cur/web/src/main/java/A.java becomes src/main/java/A.java. Pattern.quote
                // makes characters in the directory name match literally.
                String path = file.absolutePath.replaceFirst(Pattern.quote(webPath + "/"), "")

                ProjectFile projectFile = new ProjectFile(
                        currentPath: path
                )

                String corePath = translate(config.sourceDir, path, sourceFiles)
                projectFile.corePath = corePath

                log.error("Is corePath null: " + (corePath == null))
                // A null corePath means no counterpart exists in the source tree. The file is then
                // matched against the destination only, and sourceDestinationChanges stays unset.
                if (corePath == null) {
                    projectFile.hasNoMatchingSourceFile = true

                    // If corePath is null, no source file was found, perform the translation with the destination
                    corePath = translate(config.destinationDir, path, destinationFiles)
                    projectFile.corePath = corePath

                    log.error("Calling diff on CURRENT and DESTINATION")
                    def diffStatusCode = obtainDiffStatusCodeForFiles(config.currentDir + "/web/" + path, config.destinationDir + "/" + corePath)
                    log.error("diffStatusCode: " + diffStatusCode)
                    // diff exits with 0 when the files match (ignoring whitespace because of -w)
                    // and 1 when they differ. Any other code, such as a diff error, leaves the
                    // field unset.
                    if (diffStatusCode == 0) {
                        projectFile.currentDestinationChanges = "SAME"
                    } else if (diffStatusCode == 1) {
                        String diffSummary = obtainDiffSummaryForFiles(config.currentDir + "/web/" + path, config.destinationDir + "/" + corePath)
                        projectFile.currentDestinationChanges = diffSummary
                    }
                }
                else {

                    // Execute 'diff' on source and destination, then on current and destination files.
                    def diffStatusCode = obtainDiffStatusCodeForFiles(config.sourceDir + "/" + corePath, config.destinationDir + "/" + corePath)
                    if (diffStatusCode == 0) {
                        projectFile.hasSameSourceAndDestination = true
                        projectFile.sourceDestinationChanges = "SAME"
                    } else if (diffStatusCode == 1) {
                        String diffSummary = obtainDiffSummaryForFiles(config.sourceDir + "/" + corePath, config.destinationDir + "/" + corePath)
                        projectFile.sourceDestinationChanges = diffSummary
                    }

                    log.error("Calling diff on CURRENT and DESTINATION")
                    diffStatusCode = obtainDiffStatusCodeForFiles(config.currentDir + "/web/" + path, config.destinationDir + "/" + corePath)
                    log.error("diffStatusCode: " + diffStatusCode)
                    if (diffStatusCode == 0) {
                        projectFile.currentDestinationChanges = "SAME"
                    } else if (diffStatusCode == 1) {
                        String diffSummary = obtainDiffSummaryForFiles(config.currentDir + "/web/" + path, config.destinationDir + "/" + corePath)
                        projectFile.currentDestinationChanges = diffSummary
                    }
                }

                config.addToFiles(projectFile)

            }

        }

        log.info("NUMBER OF FILES: " + config.files.size())

        // Next, if this is a checkout of subversion then try to calc the svn log information.
        config.svnCheckout = currentDirIsSubversion(config.currentDir)

        config.save()

        // The job runs only after save, because it needs the persisted config id.
        if (config.svnCheckout) {
            SubversionLogJob.triggerNow([configId: config.id])
        }

        return [config: config]
    }

    /**
     * Bulk HQL update by id; the reply is hand-built JSON whose updateCount is the number of rows
     * changed, quoted as a string.
     */
    def statusUpdate(Long fileId, String status) {

        log.debug("fileId: " + fileId)
        log.debug("status: " + status)

        def newStatus = ProjectFileStatus.findByName(status)

        def count = ProjectFile.executeUpdate("update ProjectFile file set file.status = :status where id = :id", [status:newStatus, id:fileId])

        render '{ "updateCount" : "' + count + '" }'
    }


    /**
     * Finds the ProjectFile by its web-relative path within one config. A diffType that matches no
     * case keeps the default three-way comparison of source, current and destination.
     */
    def diff(String file, Long configId, String diffType) {
        def query = ProjectFile.where {
            and {
                eq("currentPath", file)
                config {
                    eq("id", configId)
                }
            }
        }

        ProjectFile projectFile = query.find()
        ProjectConfig config = projectFile.config

        String source = config.sourceDir
        String current = config.currentDir
        String destination = config.destinationDir
        String diffMergePath = config.diffMergePath
        String corePath = projectFile.corePath

        if (!diffMergePath) {
            diffMergePath = "/Applications/diffmerge/Extras/"
        }

        log.info("Diffing file: " + file)

        List<String> command = [diffMergePath + "/diffmerge.sh", "--nosplash", source + "/" + corePath, current + "/web/" + file, destination + "/" + corePath]

        switch (diffType) {
            case ~/^source-destination$/  :
                command = [diffMergePath + "/diffmerge.sh", "--nosplash", source + "/" + corePath, destination + "/" + corePath]
                break
            case ~/^source-current$/   :
                command = [diffMergePath + "/diffmerge.sh", "--nosplash", source + "/" + corePath, current + "/web/" + file]
                break
            case ~/^current-destination$/ :
                command = [diffMergePath + "/diffmerge.sh", "--nosplash", current + "/web/" + file, destination + "/" + corePath]
                break
        }

        log.info("Diff command: " + command.join(" "))
        // The merge tool is started and the response returns without waiting for it to exit.
        command.execute()

        return render(text: "<xml>Done</xml>", contentType: "text/xml", encoding: "UTF-8")
    }

    def log(String file, Long configId, String type) {

        def query = ProjectFile.where {
            and {
                eq("currentPath", file)
                config { // can continue navigating associations ...
                    eq("id", configId)
                }
            }
        }

        ProjectFile projectFile = query.find()
        log.debug("Commit log for file: " + projectFile)

        if (type.trim().toUpperCase() == "CURRENT" && projectFile.config.svnCheckout) {
            def logEntry = projectFile.subversionLog
            if (logEntry == null) {
                return render("<div><pre><small>Log not available yet.</small></pre></div>")
            } else {
                return render(logEntry.logEntry)
            }
        } else {
            List<String> command = ["git", "--git-dir=" + projectFile.config.currentDir + "/.git", "--work-tree=" + projectFile.config.currentDir, "log", "--stat", "--", "web/" + file]
            if (type.trim().toUpperCase() == "CURRENT") {
                // handle the default case, do nothing.
            } else if (type.trim().toUpperCase() == "SOURCE"){
                command = ["git", "--git-dir=" + projectFile.config.sourceDir + "/.git", "--work-tree=" + projectFile.config.sourceDir, "log", "--stat", "--", projectFile.corePath]
            } else if (type.trim().toUpperCase() == "DESTINATION") {
                command = ["git", "--git-dir=" + projectFile.config.destinationDir + "/.git", "--work-tree=" + projectFile.config.destinationDir, "log", "--stat", "--", projectFile.corePath]
            } else {
                throw new RuntimeException("Invalid type passed to log: " + type)
            }

            log.debug("VCS command: " + command.join(" "))

            def proc = command.execute()

            def outStream = new ByteArrayOutputStream(4096)
            def errStream = new ByteArrayOutputStream(4096)

            // Both streams are drained together so that a full output pipe cannot stall git before
            // it exits.
            proc.waitForProcessOutput(outStream, errStream)

            // Takes the last URL segment as the issue key prefix. For example, with jiraProjectUrl
            // x/browse/ABC the key prefix is ABC and urlPrefix is x/browse/, so ABC-12 becomes a
            // link to x/browse/ABC-12.
            def jiraPrefix = projectFile.config.jiraProjectUrl.tokenize("/").last()
            def urlPrefix = projectFile.config.jiraProjectUrl.replaceFirst(jiraPrefix + "\$", "")

            // The text is escaped before the anchors are inserted, so the added markup is not
            // escaped itself.
            def withLinks = SubversionLogJob.escapeHtml(outStream.toString()).replaceAll("(" + jiraPrefix + "-\\d+)", "<a href=\"" + urlPrefix + "\$1\" target=\"_blank\">\$1</a>")
            def jiveUrlPrefix = "https://issues.example/browse"

            // The dot matches any single character, so both JIVE-7 and JIVE 7 are linked.
            withLinks = withLinks.replaceAll("(JIVE.\\d+)", "<a href=\"" + jiveUrlPrefix + "/\$1\" target=\"_blank\">\$1</a>")

            return render("<div><pre><small>" + withLinks + "</small></pre></div>")
        }


    }


    private boolean currentDirIsSubversion(String dir) {
        def input = new File(dir + "/.svn")
        if (input.exists()) {
            return true
        } else {
            return false
        }
    }

    /**
     * The File is matched through its path string with find semantics, so any path ending in one
     * of the listed names or extensions is skipped.
     */
    private boolean isUpgradeableFile(File file) {
        return !(file =~ /(version.txt$|readme.txt$|\.png$|\.gif$|\.ico$|\.DS_Store$|\.zip$|\.eot$|\.svg$|\.ttf$|\.woff$|\.psd$)/)
    }


    /**
     * Groovy's | on two Processes pipes diff's stdout into diffstat. Only diffstat's last line is
     * kept and reduced. For example, 1 file changed, 3 insertions(+), 2 deletions(-) becomes 3
     * (+), 2 (-).
     */
    private String obtainDiffSummaryForFiles(String file1, String file2) {
        def outStream = new ByteArrayOutputStream(4096)
        def errStream = new ByteArrayOutputStream(4096)

        List<String> command = ["diff", "-w", "--", file1, file2]
        Process diff = command.execute()
        Process diffstat = "diffstat".execute()
        log.error("Diff Summary: " + command.join(" ") + " | " + "diffstat ")

        diff | diffstat

        diffstat.waitForProcessOutput(outStream, errStream)

        def value = outStream.toString().split('\n').last().replaceFirst("1 file changed, ", "").replaceFirst("insertions*", "").replaceFirst("deletions*", "").trim()
        log.error("Output: " + value)
        return value
    }

    private int obtainDiffStatusCodeForFiles(String file1, String file2) {
        List<String> command = ["diff", "-w", "-u", "--", file1, file2]
        log.error(command.join(" "))

        Process process = command.execute()
        // Output is drained in the background so that diff cannot block on a full pipe before
        // waitFor returns.
        process.consumeProcessOutput()
        process.waitFor()

        return process.exitValue()
    }



    /**
     * Returns a path relative to dirPrefix, or null when nothing exists there. The branches are
     * tested in order, so overlay/resources paths are caught before the overlay properties rule.
     * For example, src/main/java/com/x/A.java becomes core/src/main/java/com/x/A.java, and
     * src/main/overlay/foo.properties becomes core/src/main/resources/foo.properties.
     */
    private String translate(String dirPrefix, String path, FilesCache files){

        log.error("===========================================================")
        log.error("dirPrefix: " + dirPrefix)
        log.error("path: " + path)
        log.error("files: " + files)
        String newPath = null

        if (path =~ "^src/main/java/.*\\.java\$") {
            log.error("Found java file")
            newPath = path.replaceAll("^src/main/java/", "core/src/main/java/")
        }
        else if (path =~ "^src/main/overlay/resources") {
            log.error("Found overlay resources file")
            newPath = path.replaceAll("^src/main/overlay/resources", "core/src/main/resources/resources")
        }
        else if (path =~ "^src/main/overlay/[a-zA-Z0-9_]+.properties") {
            log.error("Found overlay properties file")
            newPath = path.replaceAll("^src/main/overlay", "core/src/main/resources")
        }
        else if (path =~ "themes/[^/]+/soy") {
            log.error("Found themes file")
            newPath = path.replaceAll("src/main/themes/[^/]+/soy", "war/src/main/webapp/WEB-INF/classes/soy")
            def input = new File(dirPrefix + "/" + newPath)
            log.error("INPUT FILE: " + dirPrefix + "/" + newPath)
            if (input.exists()) {
                log.error("the input file exists")
            }
            else {
                log.error("the input file DOES NOT exist")
            }
        }
        else if (path =~ "src/main/webapp/WEB-INF/classes/soy") {
            log.error("Found soy file")
            newPath = path.replaceAll("src/main/webapp/WEB-INF/classes/soy", "war/src/main/webapp/WEB-INF/classes/soy")
        }

        // Only paths that match no fixed rule are looked up by file name in the cache.
        if (newPath == null) {
            newPath = walkUpForBestResult(files, path)
        }

        // Attempt to read the file, if it falls through it may be a newly added file.

        def filePath = dirPrefix + "/" + newPath
        log.error("File Path: " + filePath)

        def input = new File(filePath)
        if (input.exists()) {
            // Cache entries may start with a slash; it is stripped so the result can be joined to
            // a directory with a single slash.
            newPath = newPath.replaceFirst("^/", "")
            return newPath
        }
        else {
            return null // file not found at this path. likely a new file.
        }
    }

    /**
     * Picks one cached path for the file name, adding parent directories from the right until
     * exactly one candidate's suffix matches. For example, with src/main/webapp/js/app.js and
     * candidates x/js/app.js and y/lib/app.js, the suffix js/app.js leaves only x/js/app.js.
     */
    private String walkUpForBestResult(FilesCache files, String path){
        log.error("walkUpForBestResult: File Path: " + path)
        def filenameParts = path.tokenize("/")
        String filename = filenameParts.removeLast()

        List foundFiles = files.findFile(filename)
        if (foundFiles.size() == 0) {
            return null
        }
        else if (foundFiles.size() == 1) {
            return foundFiles.first()
        }
        else {
            // Multiple results. Attempt to find the smallest result possible. Walk backwards over the directory structure.

            String potential = filenameParts.removeLast() + "/" + filename
            boolean shouldContinue = true
            while (shouldContinue)
            {
                List subset = new ArrayList()
                foundFiles.each { file ->
                     if (file.endsWith(potential)) {
                         subset.add(file)
                     }
                }

                if (subset.size() == 1) {
                    return subset.first()
                }
                else if (subset.size() == 0) {
                    // No candidate fits the longer suffix, so the choice cannot be narrowed
                    // further and the method gives up with null.
                    shouldContinue = false
                } else {
                    if (filenameParts.size() > 0) {
                        potential = filenameParts.removeLast() + "/" + potential
                    } else {
                        // All directories have been used and several candidates still match, so
                        // the match is ambiguous and null is returned.
                        shouldContinue = false
                    }
                }
            }

            return null
        }
    }
}
