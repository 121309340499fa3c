package io.alrelin.common.scala.config

/**
 * Sealed, so matches on these errors are checked for exhaustiveness.
 */
sealed trait ConfigError
case object EmptyConfiguration extends ConfigError
case object ConfigurationCorrupted extends ConfigError
case object RequiresPassword extends ConfigError
