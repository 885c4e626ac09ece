/*
 * Stand-in for the part of the Grails Quartz plugin that this project uses: it schedules a job class
 * from its static `triggers` closure (simple trigger), honours `concurrent = false`, gives the class
 * a static triggerNow(Map) and runs each execution in a GORM session and transaction. The scheduling
 * itself is done by real Quartz.
 */
package grails.quartz

import grails.gorm.transactions.GrailsTransactionTemplate
import org.grails.orm.hibernate.HibernateDatastore
import org.quartz.*
import org.quartz.impl.StdSchedulerFactory
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

class QuartzJobs {

    static Scheduler scheduler
    static HibernateDatastore datastore

    static void schedule(HibernateDatastore gormDatastore, Class jobClass) {
        datastore = gormDatastore
        if (scheduler == null) {
            Properties props = new Properties()
            props["org.quartz.threadPool.threadCount"] = "2"
            props["org.quartz.scheduler.skipUpdateCheck"] = "true"
            scheduler = new StdSchedulerFactory(props).scheduler
            scheduler.start()
        }
        Class runner = jobClass.newInstance().concurrent == false ? NonConcurrentJobRunner : JobRunner
        JobDetail detail = JobBuilder.newJob(runner).withIdentity(jobClass.name).storeDurably()
                .usingJobData("jobClass", jobClass.name).build()
        scheduler.addJob(detail, true)

        Map simple = [:]
        Closure triggers = jobClass.triggers.clone()
        triggers.delegate = new Expando(simple: { Map args -> simple = args })
        triggers.resolveStrategy = Closure.DELEGATE_FIRST
        triggers()
        // Only the last simple(...) call in triggers is scheduled here, whereas the Quartz plugin
        // schedules every declared trigger, including cron ones.
        if (simple) {
            scheduler.scheduleJob(TriggerBuilder.newTrigger().forJob(detail)
                    .startAt(new Date(System.currentTimeMillis() + (simple.startDelay ?: 0L)))
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withIntervalInMilliseconds(simple.repeatInterval ?: 0L)
                            .withRepeatCount((simple.repeatCount ?: 0) as int)).build())
        }

        jobClass.metaClass.static.triggerNow = { Map data ->
            Closure fire = { scheduler.triggerJob(detail.key, new JobDataMap(data ?: [:])) }
            if (TransactionSynchronizationManager.synchronizationActive) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    void afterCommit() { fire() }
                })
            } else {
                fire()
            }
        }
    }

    static class JobRunner implements Job {
        void execute(JobExecutionContext context) {
            // Each run uses a fresh newInstance with nothing injected into it, unlike the plugin,
            // whose jobs are Spring beans.
            def job = Class.forName(context.mergedJobDataMap.getString("jobClass")).newInstance()
            new GrailsTransactionTemplate(datastore.transactionManager).execute { job.execute(context) }
        }
    }

    @DisallowConcurrentExecution
    static class NonConcurrentJobRunner extends JobRunner {
    }
}
