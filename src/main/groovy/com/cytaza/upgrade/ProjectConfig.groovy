/*
 * Stores one upgrade project's settings as a Grails domain object: three working directories, an
 * optional diff tool path, an issue tracker URL and the set of tracked ProjectFile records. The
 * constraints block checks every directory field through the shared invalidDirectory helper, and
 * toString summarises the record for logging.
 */
package com.cytaza.upgrade

import grails.persistence.Entity

@Entity
class ProjectConfig {

    String sourceDir            // directory containing the new, fresh source
    String destinationDir       // directory where the developers do their work
    String currentDir           // the current directory, reflecting state of last upgrade, used as the base of the 3 way merge
    String diffMergePath        // path to diffmerge program
    String jiraProjectUrl       // url of the jira project
    boolean svnCheckout         // need to do fresh SVN checkout on next upgrade
    /**
     * Declared as a SortedSet, so ProjectFile elements must be Comparable to keep their order.
     */
    SortedSet files

    static hasMany = [files: ProjectFile]       // files being tracked

    /**
     * Without a join table, each ProjectFile row holds a PROJECT_CONFIG_ID foreign key pointing
     * back here.
     */
    static mapping = {
        files column: 'PROJECT_CONFIG_ID', joinTable: false
    }

    static constraints = {

        sourceDir(minSize:5, nullable: false, validator: {
            if (invalidDirectory(it)) {
                // Returning a list with a message code fails validation; falling through with null
                // accepts the value.
                return ['invalidDirectory']
            }
        })
        destinationDir(minSize:5, nullable: false, validator: {
            if (invalidDirectory(it)) {
                return ['invalidDirectory']
            }
        })
        currentDir(minSize:5, nullable: false, unique: true, validator: {
            if (invalidDirectory(it)) {
                return ['invalidDirectory']
            }
        })
        // the diffmerge path is optional, so only a given value is checked
        diffMergePath(minSize:5, nullable: true, validator: {
            if (it) {
                if (invalidDirectory(it)) {
                    return ['invalidDirectory']
                }
            }
        })

        jiraProjectUrl(minSize:5, nullable: false, url: true)
    }

    /**
     * Checks the live file system when validation runs, so a missing path and a plain file both
     * count as invalid.
     */
    static invalidDirectory(String val) {
        def input = new File(val)

        return !input.isDirectory()
    }

   @Override
    String toString() {
        return "ProjectConfig{" +
                "id=" + this.id +
                ", sourceDir='" + sourceDir + '\'' +
                ", destinationDir='" + destinationDir + '\'' +
                ", currentDir='" + currentDir + '\'' +
                ", diffMergePath='" + diffMergePath + '\'' +
                ", jiraProjectUrl='" + jiraProjectUrl + '\'' +
                ", svnCheckout=" + svnCheckout +
                ", files count=" + files?.size() +
                ", version=" + version +
                '}'
    }
}
