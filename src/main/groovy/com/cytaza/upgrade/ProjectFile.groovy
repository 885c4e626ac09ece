/*
 * A Grails domain entity that records one tracked file's core and current paths, its change text
 * and flags, owned by a ProjectConfig and optionally linked to one subversion log; instances sort
 * by current path.
 */
package com.cytaza.upgrade

import grails.persistence.Entity

@Entity
public class ProjectFile implements Comparable
{
    String corePath, currentPath
    String sourceDestinationChanges
    String currentDestinationChanges
    boolean hasSameSourceAndDestination = false
    boolean hasNoMatchingSourceFile = false
    ProjectFileStatus status

    // The belongsTo owner means saves and deletes of the ProjectConfig cascade to its files.
    static belongsTo = [config:ProjectConfig]
    // With hasOne, the foreign key lives in the ProjectFileSubversionLog table, not here.
    static hasOne = [subversionLog:ProjectFileSubversionLog]

    // The status is fetched together with each file rather than on first access.
    static mapping = {
        status lazy : false
    }

    // currentPath and config are left out, so GORM validation requires them.
    static constraints = {
        corePath nullable: true
        status nullable : true
        sourceDestinationChanges nullable : true
        currentDestinationChanges nullable : true
        subversionLog nullable : true
    }

    ProjectConfig config
    ProjectFileSubversionLog subversionLog

    // Ordering is a case-sensitive string comparison of currentPath, e.g. "a/B.java" sorts before
    // "a/a.java" because 'B' precedes 'a'.
    public int compareTo( def obj ) {
        return this.currentPath.compareTo(obj.currentPath)
    }

    public String toString() {
        return "ProjectFile{" +
                "id=" + id +
                ", corePath='" + this.corePath + "'" +
                ", currentPath='" + this.currentPath + "'" +
                ", sourceDestinationChanges='" + this.sourceDestinationChanges + "'" +
                ", currentDestinationChanges='" + this.currentDestinationChanges + "'" +
                ", hasSameSourceAndDestination=" + this.hasSameSourceAndDestination +
                ", hasNoMatchingSourceFile=" + this.hasNoMatchingSourceFile +
                ", status=" + this.status +
                ", version=" + this.version +
                ", subversionLog=" + this.subversionLog +
                ", config=" + this.config +
                "}"
    }
}
