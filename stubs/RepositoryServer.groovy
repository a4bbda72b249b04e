/*
 * Stand-in for the Artifactory server that the `repo_*_url` properties point at: a plain HTTP
 * repository on 127.0.0.1. PUT stores a file under the storage folder, GET and HEAD serve it,
 * a missing file gets 404, and a request without the configured user and password gets 401
 * with a Basic challenge.
 * Usage: RepositoryServer <port> <storage folder> <user> <password>
 */
package stubs

import com.sun.net.httpserver.HttpServer

class RepositoryServer {

    static HttpServer start(int port, File storage, String user, String password) {
        def expected = 'Basic ' + "${user}:${password}".bytes.encodeBase64()
        def server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
        server.createContext('/') { exchange ->
            def file = new File(storage, exchange.requestURI.path)
            def method = exchange.requestMethod
            if (exchange.requestHeaders.getFirst('Authorization') != expected) {
                exchange.responseHeaders.add('WWW-Authenticate', 'Basic realm="repository"')
                exchange.sendResponseHeaders(401, -1)
            } else if (method == 'PUT') {
                file.parentFile.mkdirs()
                file.bytes = exchange.requestBody.bytes
                exchange.sendResponseHeaders(201, -1)
            } else if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, method == 'HEAD' ? -1 : file.length())
                if (method != 'HEAD') {
                    exchange.responseBody << file.bytes
                }
            }
            exchange.close()
        }
        server.start()
        server
    }

    static void main(String[] args) {
        start(args[0] as int, new File(args[1]), args[2], args[3])
        println "Repository server on http://127.0.0.1:${args[0]}/ storing in ${args[1]}"
    }
}
