// Stand-in for the maker's library io.alrelin.clustersconfig: the serialization service's interface.
package io.alrelin.clustersconfig.api

import io.alrelin.clustersconfig.ClustersConfig
import io.alrelin.clustersconfig.api.ClustersConfigSerializationService.{Error, SerializedConfiguration}
import io.alrelin.primitives.types.Password
import zio.{Has, IO, ZIO}

trait ClustersConfigSerializationService {
  /** True for an encrypted configuration, false for plain cluster JSON, UnsupportedFormat otherwise. */
  def requiresPassword(serialized: SerializedConfiguration): IO[Error, Boolean]
  def read(serialized: SerializedConfiguration, password: Option[Password]): IO[Error, ClustersConfig]
  /** Embeds each store file's content and encrypts the whole configuration with the password. */
  def write(config: ClustersConfig, password: Password): IO[Error.SerializationError, SerializedConfiguration]
}

object ClustersConfigSerializationService {
  final case class SerializedConfiguration(configuration: String)

  sealed trait Error
  object Error {
    final case class UnsupportedFormat(message: String)  extends Error
    final case class SerializationError(message: String) extends Error
    final case class UnreadableResource(message: String) extends Error
    case object CompromiseContent                        extends Error
    case object RequiresPassword                         extends Error
  }

  def apply[E, A](f: ClustersConfigSerializationService => IO[E, A]): ZIO[Has[ClustersConfigSerializationService], E, A] =
    ZIO.accessM(env => f(env.get))
}
