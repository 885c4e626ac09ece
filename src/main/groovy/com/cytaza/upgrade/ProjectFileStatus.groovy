/*
 * Holds a single name and renders it as a short labelled string, wrapping the name in single
 * quotes.
 */
package com.cytaza.upgrade

import grails.persistence.Entity

@Entity
class ProjectFileStatus {

    String name

    static constraints = {
    }

    @Override
    public String toString() {
        return "ProjectFileStatus{" +
                "name='" + name + '\'' +
                '}'
    }
}
