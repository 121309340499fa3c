// Stand-in for the GitHub REST API's repository contents: serves a local folder, whatever the owner,
// repository or ref, as GET /repos/{owner}/{repo}/contents/{path}.
// Run: GithubApiStandIn <port> <folder>
package standins

import com.sun.net.httpserver.HttpServer
import io.circe.Json
import org.apache.commons.codec.digest.DigestUtils

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.Base64
import scala.jdk.CollectionConverters._
import scala.util.Using

object GithubApiStandIn {
  def main(args: Array[String]): Unit = start(args(0).toInt, Paths.get(args(1)))

  def start(port: Int, folder: Path): HttpServer = {
    val root = folder.toAbsolutePath.normalize
    StandIn.serve(port) { exchange =>
      exchange.getRequestURI.getPath match {
        case s"/repos/$_/$_/contents/$path" =>
          val target = root.resolve(path).normalize
          if (!target.startsWith(root)) StandIn.error(404, "Not Found")
          else if (Files.isRegularFile(target)) 200 -> entry(root, target, withContent = true)
          else if (Files.isDirectory(target))
            200 -> Json.fromValues(Using.resource(Files.list(target))(_.iterator.asScala.toList.sorted.map(entry(root, _, withContent = false))))
          else StandIn.error(404, "Not Found")
        case _ => StandIn.error(404, "Not Found")
      }
    }
  }

  /** A file's sha is its git blob SHA-1, its content its base64 in lines of 60; a folder entry has neither. */
  private def entry(root: Path, target: Path, withContent: Boolean): Json = {
    val fields = List(
      "type" -> Json.fromString(if (Files.isDirectory(target)) "dir" else "file"),
      "name" -> Json.fromString(target.getFileName.toString),
      "path" -> Json.fromString(root.relativize(target).toString)
    )
    if (Files.isDirectory(target)) Json.fromFields(fields)
    else {
      val bytes   = Files.readAllBytes(target)
      val sha     = "sha" -> Json.fromString(DigestUtils.sha1Hex(s"blob ${bytes.length}\u0000".getBytes(UTF_8) ++ bytes))
      val content = "content" -> Json.fromString(Base64.getMimeEncoder(60, "\n".getBytes(UTF_8)).encodeToString(bytes))
      Json.fromFields(fields ++ (sha :: (if (withContent) List(content) else Nil)))
    }
  }
}
