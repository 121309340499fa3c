/*
 * Lists the failures that configuration handling can report: fixed cases for empty, corrupted or
 * password-protected input, and case classes that carry the underlying exception, path or message.
 */
package io.alrelin.common.scala.config

/**
 * Sealed, so matches on these errors are checked for exhaustiveness.
 */
sealed trait ConfigError
case object EmptyConfiguration extends ConfigError
case object ConfigurationCorrupted extends ConfigError
case object RequiresPassword extends ConfigError
/**
 * The cause is typed as IOException, whereas UnexpectedError accepts any Throwable.
 */
final case class NoConfigurationFound(cause: java.io.IOException) extends ConfigError
final case class UnexpectedError(cause: Throwable) extends ConfigError
final case class ConfigurationIsNotFile(path: String) extends ConfigError
final case class UnsupportedFormat(message: String) extends ConfigError
final case class SerializationError(cause: io.circe.Error) extends ConfigError
final case class CantWriteKeyStoreFileError(message: String) extends ConfigError
