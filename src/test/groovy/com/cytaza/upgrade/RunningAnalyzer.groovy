package com.cytaza.upgrade

/**
 * Starts the program once for all specs, on an in-memory database and a free port, and gives them
 * HTTP calls and fixture folders.
 */
class RunningAnalyzer {

    static String baseUrl
    static File root

    static synchronized void start() {
        if (baseUrl) {
            return
        }
        int port = new ServerSocket(0).withCloseable { it.localPort }
        System.setProperty("dataSource.url", "jdbc:h2:mem:analyzer;NON_KEYWORDS=CURRENT_PATH;DB_CLOSE_DELAY=-1")
        System.setProperty("server.port", port as String)
        Application.main()
        baseUrl = "http://localhost:$port"
        root = File.createTempDir("analyzer", "")
    }

    static String get(String path) {
        request(path, null)
    }

    static String post(String path, Map form) {
        request(path, form.collect { key, value -> "$key=" + URLEncoder.encode(value as String, "UTF-8") }.join("&"))
    }

    private static String request(String path, String form) {
        HttpURLConnection connection = new URL(baseUrl + path).openConnection() as HttpURLConnection
        if (form != null) {
            connection.doOutput = true
            connection.outputStream.withWriter("UTF-8") { it << form }
        }
        InputStream body = connection.responseCode < 400 ? connection.inputStream : connection.errorStream
        return body.getText("UTF-8")
    }

    /** Writes the files (path: text) under a new folder. */
    static File folder(String name, Map<String, String> files) {
        File dir = new File(root, name)
        files.each { path, text ->
            File file = new File(dir, path)
            file.parentFile.mkdirs()
            file.text = text
        }
        dir.mkdirs()
        return dir
    }

    /** Writes the files under a new folder and commits them to a git repository there. */
    static File gitRepo(String name, Map<String, String> files, String message) {
        File dir = folder(name, files)
        run(dir, "git", "init", "-q")
        run(dir, "git", "add", ".")
        run(dir, "git", "-c", "user.name=dev", "-c", "user.email=dev@example.com", "commit", "-q", "-m", message)
        return dir
    }

    static String run(File dir, String... command) {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
        String output = process.inputStream.getText("UTF-8")
        assert process.waitFor() == 0: output
        return output
    }

    /** Calls the closure until it returns true or the seconds have passed. */
    static boolean waitFor(int seconds, Closure<Boolean> condition) {
        long end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) {
                return false
            }
            sleep(500)
        }
        return true
    }
}
