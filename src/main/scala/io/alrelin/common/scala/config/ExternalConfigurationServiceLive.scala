/*
 * Reads configuration text either from a local file or from a file in a GitHub repository, fetched
 * via github4s over an injected http4s client. Each read compares a SHA against the
 * configuration's knownSha and returns None when it is unchanged. Otherwise it returns the content
 * with knownSha updated. The companion layer builds the service from a Client[Task] in the
 * environment.
 */
package io.alrelin.common.scala.config

import cats.data.NonEmptyList
import org.apache.commons.codec.digest.DigestUtils
import org.http4s.client.Client
import zio._
import zio.blocking.Blocking

import java.nio.charset.StandardCharsets
import java.nio.file.Files.readString
import java.util.Base64
import zio.interop.catz._

final class ExternalConfigurationServiceLive(
    httpClient: Client[Task]
) extends ExternalConfigurationService {

  override def refreshAsString(
      configuration: ExternalConfiguration
  ): ZIO[Blocking, ConfigError, Option[(ExternalConfiguration, String)]] =
    configuration match {
      case file: LocalFile => refreshFile(file)
      case github: Github  => refreshFromGithub(github)
    }

  private def refreshFile(file: LocalFile): ZIO[Blocking, ConfigError, Option[(ExternalConfiguration, String)]] =
    for {
      // IOExceptions become NoConfigurationFound; any other throwable becomes a defect instead of
      // a typed error.
      content <- blocking.effectBlocking(readString(java.nio.file.Path.of(file.path))).refineOrDie {
        case ex: java.io.IOException => NoConfigurationFound(ex)
      }
      // For local files the SHA-1 is computed over the text content, not taken from git.
      sha = DigestUtils.sha1Hex(content)
      // An unchanged hash yields None, so callers skip reprocessing; a changed file is returned with
      // its new hash.
    } yield Option.unless(file.knownSha.contains(sha))(file.copy(knownSha = Some(sha)) -> content)

  private def refreshFromGithub(github: Github): IO[ConfigError, Option[(Github, String)]] =
    for {
      response <- github4s
        .Github[Task](httpClient, github.token)
        .repos
        .getContents(github.owner, github.repository, github.path, github.ref)
        .mapError(UnexpectedError)
      content <- response.result match {
        case Right(content) =>
          content match {
            case NonEmptyList(singleResult, Nil) =>
              singleResult.content match {
                case Some(base64str) =>
                  // GitHub's own sha for the file is compared before decoding, so unchanged
                  // content is never decoded.
                  if (github.knownSha.contains(singleResult.sha)) {
                    ZIO.none
                  } else {
                    val content =
                      // GitHub splits the base64 payload across lines, so the lines are joined
                      // first because the basic decoder rejects line breaks.
                      new String(
                        Base64.getDecoder.decode(base64str.linesIterator.mkString),
                        StandardCharsets.UTF_8
                      )
                    ZIO.some(github.copy(knownSha = Some(singleResult.sha)) -> content)
                  }
                case None => ZIO.fail(EmptyConfiguration)
              }
            // More than one entry means the path is a directory listing rather than a single file.
            case NonEmptyList(_, _ :: _) => ZIO.fail(ConfigurationIsNotFile(github.path))
          }
        case Left(err) => ZIO.fail(UnexpectedError(err))
      }
    } yield content
}

object ExternalConfigurationServiceLive {
  val layer: URLayer[Has[Client[Task]], Has[
    ExternalConfigurationService
  ]] = (new ExternalConfigurationServiceLive(_: Client[Task])).toLayer
}
