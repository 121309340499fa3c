package io.alrelin.common.scala.config

/**
 * Where a configuration is refreshed from. knownSha is the hash of the content last read, None
 * before the first read.
 */
sealed trait ExternalConfiguration {
  def password: Option[String]
}

final case class LocalFile(path: String, knownSha: Option[String], password: Option[String]) extends ExternalConfiguration

final case class Github(
    token: Option[String],
    owner: String,
    repository: String,
    path: String,
    ref: Option[String],
    knownSha: Option[String],
    password: Option[String]
) extends ExternalConfiguration
