// Shared by the two stand-in servers of stubs/standins: a JSON answer on the JDK's HTTP server.
package standins

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets.UTF_8

object StandIn {
  /** Listens on the loopback address; port 0 takes a free port. */
  def serve(port: Int)(answer: HttpExchange => (Int, Json)): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/", exchange => {
      val (status, json) = answer(exchange)
      val body           = json.noSpaces.getBytes(UTF_8)
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, body.length.toLong)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    server
  }

  def error(status: Int, message: String): (Int, Json) = status -> Json.obj("message" -> Json.fromString(message))
}
