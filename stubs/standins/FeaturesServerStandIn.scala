// Stand-in for the features server: answers a plan's features and a resource's topics' features from
// a JSON data file {"plans":{"<plan>":[…]},"topics":{"<resourceId>":{"<encoded name>":[…]}}}. It asks
// for a bearer token but judges no subscription.
// Run: FeaturesServerStandIn <port> <data file>
package standins

import com.sun.net.httpserver.HttpServer
import io.circe.Json
import io.circe.parser.parse

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}

object FeaturesServerStandIn {
  def main(args: Array[String]): Unit = start(args(0).toInt, Paths.get(args(1)))

  def start(port: Int, dataFile: Path): HttpServer = {
    val data = parse(Files.readString(dataFile)).fold(throw _, _.hcursor)
    StandIn.serve(port) { exchange =>
      val authorized = Option(exchange.getRequestHeaders.getFirst("Authorization")).exists(_.matches("Bearer \\S+"))
      val resourceId = Option(exchange.getRequestURI.getRawQuery).toList
        .flatMap(_.split('&'))
        .collectFirst { case s"resourceId=$id" => URLDecoder.decode(id, UTF_8) }
      exchange.getRequestURI.getPath match {
        case _ if !authorized => StandIn.error(401, "Bearer token required")
        case "/topics/features" =>
          val topics = resourceId.flatMap(data.downField("topics").downField(_).focus).getOrElse(Json.obj())
          200 -> Json.obj("topics" -> topics)
        case s"/plans/$plan/features" =>
          data.downField("plans").downField(plan).focus match {
            case Some(features) => 200 -> Json.obj("features" -> features)
            case None           => StandIn.error(404, s"Unknown plan $plan")
          }
        case _ => StandIn.error(404, "Not Found")
      }
    }
  }
}
