// Stand-in for github4s, which no registry serves for Scala 2.13: the one call the project makes,
// the contents of a repository path, requested through the given http4s client from the GitHub REST
// API at the JVM system property github.api.url (default https://api.github.com).
package github4s

import cats.data.NonEmptyList
import cats.effect.Concurrent
import cats.syntax.all._
import io.circe.Decoder
import io.circe.parser.parse
import org.http4s.client.Client
import org.http4s.{Method, Request, Uri}

final case class GHException(message: String) extends Exception(message)

final case class GHResponse[A](result: Either[GHException, A], statusCode: Int)

/** content is the file's base64, absent for a folder's entries. */
final case class Content(sha: String, content: Option[String])

object Content {
  implicit val decoder: Decoder[Content] =
    Decoder.forProduct2("sha", "content")((sha: Option[String], content: Option[String]) => Content(sha.getOrElse(""), content))
}

final case class Github[F[_]: Concurrent](client: Client[F], accessToken: Option[String]) {
  private def apiUrl = sys.props.getOrElse("github.api.url", "https://api.github.com")

  object repos {
    /** A file gives one Content, a folder one per entry; a status other than 2xx a Left with status and body. */
    def getContents(owner: String, repo: String, path: String, ref: Option[String] = None): F[GHResponse[NonEmptyList[Content]]] =
      for {
        uri <- Concurrent[F].fromEither(Uri.fromString(s"$apiUrl/repos/$owner/$repo/contents/$path"))
        request = Request[F](Method.GET, uri.withOptionQueryParam("ref", ref))
                    .putHeaders(accessToken.map(token => "Authorization" -> s"token $token").toList)
        response <- client.run(request).use(response => response.as[String].map(response.status -> _))
      } yield {
        val (status, body) = response
        val result =
          if (!status.isSuccess) Left(GHException(s"GitHub answered ${status.code}: $body"))
          else
            parse(body)
              .flatMap(json => json.as[List[Content]].orElse(json.as[Content].map(List(_))))
              .left.map(e => GHException(e.getMessage))
              .flatMap(NonEmptyList.fromList(_).toRight(GHException(s"$path is an empty folder")))
        GHResponse(result, status.code)
      }
  }
}
