// Part of the stand-in servers of stubs/standin (stands in for no outside class): the plain HTTP server on
// 127.0.0.1 that the game server, user server and Drive stand-ins share.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StandInHttp {
    /**
     * Serves every request with [handle] on 127.0.0.1:[port] (0 picks a free port) on daemon threads named [name];
     * a request whose handling throws is answered by [onError]. The exchange is closed after each request.
     */
    fun serve(port: Int, name: String, onError: (HttpExchange, Exception) -> Unit, handle: (HttpExchange) -> Unit): HttpServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                onError(exchange, e)
            } finally {
                exchange.close()
            }
        }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
        s.start()
        return s
    }
}
