/*
 * Grails domain record storing a required, long text log entry for a ProjectFile.
 */
package com.cytaza.upgrade

import grails.persistence.Entity

@Entity
class ProjectFileSubversionLog {
    String logEntry
    ProjectFile file

    /**
     * Text column type lets entries exceed default string length.
     */
    static mapping = {
        logEntry  type: "text"
    }

    static constraints = {
        logEntry nullable: false
    }
}
