/*
 * Starts the upgrade analyzer: the GORM datastore on H2, the file statuses, SubversionLogJob's
 * schedule and the web server for AnalyzerController.
 */
package com.cytaza.upgrade

import grails.quartz.QuartzJobs
import grails.web.ControllerServer
import org.grails.orm.hibernate.HibernateDatastore
import upgrade.analyzer.SubversionLogJob

class Application {

    static final List<String> STATUS_NAMES = ["New", "In progress", "Merged", "Done"]

    static void main(String[] args) {
        Properties settings = new Properties()
        Application.getResourceAsStream("/application.properties").withStream { settings.load(it) }
        // Each key in application.properties can be overridden by a JVM system property of the
        // same name. RunningAnalyzer uses this to set dataSource.url and server.port.
        Map<String, Object> config = settings.collectEntries { key, value -> [(key): System.getProperty(key, value)] }

        HibernateDatastore datastore = new HibernateDatastore(config,
                ProjectConfig, ProjectFile, ProjectFileStatus, ProjectFileSubversionLog)

        ProjectFileStatus.withTransaction {
            // Seeding only an empty table keeps a second start on the same database from adding
            // the four names again.
            if (ProjectFileStatus.count() == 0) {
                STATUS_NAMES.each { new ProjectFileStatus(name: it).save(failOnError: true) }
            }
        }

        QuartzJobs.schedule(datastore, SubversionLogJob)
        // server.port comes from the properties as a string, hence the int coercion. The analyzer
        // key routes /analyzer/... to AnalyzerController.
        ControllerServer.start(datastore, config["server.port"] as int, [analyzer: AnalyzerController])
    }
}
