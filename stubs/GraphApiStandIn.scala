// Stand-in for Facebook's Graph API, for tries and tests: an HTTP server taking POST /{pageId}/feed with the
// form fields message and access_token. Arguments: port, page id, token.
package facebook

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.Json

object GraphApiStandIn {
  /** By id; the server has one thread. */
  val posts = collection.concurrent.TrieMap[String, String]()

  def main(args: Array[String]): Unit = {
    val Array(port, pageId, token) = args
    val server = HttpServer.create(new InetSocketAddress("localhost", port.toInt), 0)
    server.createContext(s"/$pageId/feed", (exchange: HttpExchange) => {
      val form = new String(exchange.getRequestBody.readAllBytes, UTF_8).split("&").map(_.split("=", 2)).collect {
        case Array(key, value) => key -> URLDecoder.decode(value, UTF_8)
      }.toMap
      val message = form.getOrElse("message", "")
      val (status, reply) = if (form.get("access_token").contains(token) && message.trim.nonEmpty) {
        val id = s"${pageId}_${posts.size + 1}"
        posts.put(id, message)
        println(s"Posted $id: $message")
        (200, Json.obj("id" -> id))
      } else (400, Json.obj("error" -> Json.obj("message" -> "Invalid token or empty message")))
      val bytes = reply.toString.getBytes(UTF_8)
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
  }
}
