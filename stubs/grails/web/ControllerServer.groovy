/*
 * Stand-in for the part of the Grails controller layer that AnalyzerController uses, on the JDK's
 * HTTP server: /<controller>/<action>[/<id>] runs the action with its arguments bound by name from
 * `params`, a domain-class argument is bound and validated, a returned map renders the view named
 * after the action, and `params` and `render` are given to the controller. Views are plain Groovy
 * templates under views/<controller>/ on the classpath. Each request runs in a GORM session and
 * transaction.
 */
package grails.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import grails.gorm.transactions.GrailsTransactionTemplate
import groovy.text.SimpleTemplateEngine
import groovy.text.Template
import org.grails.datastore.gorm.GormEntity
import org.grails.orm.hibernate.HibernateDatastore

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

class ControllerServer {

    static class Response {
        int status = 200
        String contentType = "text/html;charset=UTF-8"
        String body = ""
    }

    private static final ThreadLocal<Map> currentParams = new ThreadLocal<>()
    private static final ThreadLocal<Response> currentResponse = new ThreadLocal<>()
    private static final ThreadLocal<String> currentController = new ThreadLocal<>()
    private static final SimpleTemplateEngine templates = new SimpleTemplateEngine()
    private static final Map<String, Template> compiledViews = new ConcurrentHashMap<>()

    static HttpServer start(HibernateDatastore datastore, int port, Map<String, Class> controllers) {
        controllers.values().each { Class type ->
            type.metaClass.getParams = { -> currentParams.get() }
            type.metaClass.render = { Map args -> ControllerServer.render(args) }
            type.metaClass.render = { String text -> ControllerServer.render([text: text]) }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0)
        server.createContext("/") { HttpExchange exchange ->
            Response response
            try {
                // Every request runs in a transaction here, whereas Grails controller actions are
                // not transactional unless they are marked so.
                response = new GrailsTransactionTemplate(datastore.transactionManager).execute {
                    handle(exchange, controllers)
                }
            } catch (Throwable e) {
                Throwable cause = e
                while (cause.cause != null && cause.cause != cause) cause = cause.cause
                response = new Response(status: 500, contentType: "text/plain;charset=UTF-8",
                        body: "Error: " + cause.message)
            }
            byte[] bytes = response.body.getBytes("UTF-8")
            exchange.responseHeaders.set("Content-Type", response.contentType)
            exchange.sendResponseHeaders(response.status, bytes.length ?: -1)
            exchange.responseBody.withStream { it.write(bytes) }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        return server
    }

    private static Response handle(HttpExchange exchange, Map<String, Class> controllers) {
        List<String> parts = exchange.requestURI.path.tokenize("/")
        String controllerName = parts ? parts[0] : controllers.keySet().first()
        String actionName = parts.size() > 1 ? parts[1] : "index"
        Class type = controllers[controllerName]
        Method action = type?.declaredMethods?.find {
            it.name == actionName && Modifier.isPublic(it.modifiers) && !it.synthetic && !Modifier.isStatic(it.modifiers)
        }
        if (action == null) {
            return new Response(status: 404, contentType: "text/plain;charset=UTF-8", body: "Not found: " + exchange.requestURI.path)
        }

        Map params = [:]
        parseQuery(params, exchange.requestURI.rawQuery)
        if (exchange.requestMethod == "POST") {
            parseQuery(params, exchange.requestBody.getText("UTF-8"))
        }
        if (parts.size() > 2) {
            params.id = URLDecoder.decode(parts[2], "UTF-8")
        }
        currentParams.set(params)
        currentController.set(controllerName)
        currentResponse.set(null)

        Object[] args = action.parameters.collect { bind(it.type, it.name, params) } as Object[]
        def result = action.invoke(type.newInstance(), args)
        if (currentResponse.get() == null && result instanceof Map) {
            render(view: actionName, model: result)
        }
        return currentResponse.get() ?: new Response()
    }

    private static Object bind(Class type, String name, Map params) {
        if (GormEntity.isAssignableFrom(type)) {
            def instance = type.newInstance()
            type.metaClass.properties.each { MetaProperty property ->
                if (property.type == String && params.containsKey(property.name)) {
                    instance[property.name] = params[property.name]
                }
            }
            instance.validate()
            return instance
        }
        def value = params[name]
        return value == null ? null : value.asType(type)
    }

    private static void parseQuery(Map params, String query) {
        query?.split("&")?.each { String pair ->
            if (pair) {
                List<String> keyValue = pair.split("=", 2).collect { URLDecoder.decode(it, "UTF-8") }
                String value = keyValue.size() > 1 ? keyValue[1] : ""
                // A repeated key keeps only its last value, and an empty value becomes null in
                // params itself. Grails params keeps the empty string and gathers repeated keys
                // into an array.
                params[keyValue[0]] = value == "" ? null : value
            }
        }
    }

    static Object render(Map args) {
        Response response = new Response()
        if (args.view) {
            // Views are read as SimpleTemplateEngine templates, so GSP tags, layouts and tag
            // libraries do not work here, unlike in Grails.
            String path = "/views/" + currentController.get() + "/" + args.view + ".gsp"
            Template template = compiledViews.computeIfAbsent(path) {
                URL source = ControllerServer.getResource(path)
                if (source == null) {
                    throw new IllegalStateException("View not found: " + path)
                }
                templates.createTemplate(source.getText("UTF-8"))
            }
            Map model = (args.model ?: [:]).withDefault { null }
            response.body = template.make(model).toString()
        } else {
            response.body = args.text?.toString() ?: ""
            if (args.contentType) {
                response.contentType = args.contentType + (args.encoding ? ";charset=" + args.encoding : "")
            }
        }
        currentResponse.set(response)
        return null
    }
}
