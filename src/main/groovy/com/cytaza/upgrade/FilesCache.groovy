/*
 * Walks a directory tree once when built and keeps relative file paths, so lookups by name search
 * that stored list rather than the disk.
 */
package com.cytaza.upgrade

import groovy.io.FileType

class FilesCache {

    List<String> files = new ArrayList<String>()

    FilesCache(String directory) {
        // Keep each file's path with the directory part removed
        new File(directory).eachFileRecurse(FileType.FILES) { file ->
            files.add(file.toString().replace(directory, ""))
        }
    }

    /**
     * Matches by plain string suffix, so "a.xml" also matches "/dir/ba.xml"; returns an empty list
     * when nothing matches.
     */
    List<String> findFile(String filename) {
        List<String> matchingFiles = new ArrayList<String>()
        this.files.each { file ->
            if (file.endsWith(filename)) {
                matchingFiles.add(file)
            }
        }
        return matchingFiles
    }
}
