/*
 * Fetches external configuration text through an ExternalConfigurationService taken from the ZIO
 * environment, and turns it into circe-decoded values or cluster definitions. It also imports and
 * exports cluster definitions through ClustersConfigSerializationService. refresh and
 * refreshClusterDefinition call refreshAsString first and decode only when it returns Some,
 * keeping the updated configuration alongside the result. Import parses the serialized clusters
 * and then copies every embedded key and trust store to a new file under the import base path,
 * pointing each store at its written copy. Errors from the serialization service are mapped onto
 * this package's ConfigError cases.
 */
package io.alrelin.common.scala.config

import io.circe.Decoder
import io.circe.parser.decode
import io.alrelin.clustersconfig.api.ClustersConfigSerializationService
import io.alrelin.clustersconfig.api.ClustersConfigSerializationService.SerializedConfiguration
import io.alrelin.clustersconfig.api.models.ClusterDefinition
import io.alrelin.clustersconfig.{ClustersConfig, Path => CCPath}
import io.alrelin.primitives.types.Password
import zio._
import zio.blocking.Blocking
import zio.prelude.ForEachOps
import zio.stream.ZStream

import java.nio.file.Files.{createDirectories, createFile, deleteIfExists, exists, write, writeString}
import java.nio.file.Paths.get

trait ExternalConfigurationService {
  def refreshAsString(
      configuration: ExternalConfiguration
  ): ZIO[Blocking, ConfigError, Option[(ExternalConfiguration, String)]]
}

object ExternalConfigurationService {
  import ClustersConfigSerializationService.Error.{CompromiseContent, RequiresPassword, SerializationError, UnreadableResource, UnsupportedFormat}

  /**
   * Any failure of the password check becomes an UnsupportedFormat with a fixed message, so the
   * service's own error is dropped.
   */
  def requirePassword(rawConfig: String): ZIO[Has[ClustersConfigSerializationService], ConfigError, Boolean] =
    ClustersConfigSerializationService(_.requiresPassword(SerializedConfiguration(rawConfig)))
     .mapError(_ => io.alrelin.common.scala.config.UnsupportedFormat("Unsupported configuration."))

  def refreshAsString(
      configuration: ExternalConfiguration
  ): ZIO[Has[ExternalConfigurationService] with Blocking, ConfigError, Option[(ExternalConfiguration, String)]] =
    ZIO.accessM[Has[ExternalConfigurationService] with Blocking](
      _.get[ExternalConfigurationService].refreshAsString(configuration)
    )

  def refresh[T: Decoder](
      configuration: ExternalConfiguration
  ): ZIO[Has[ExternalConfigurationService] with Blocking, ConfigError, Option[(ExternalConfiguration, T)]] =
    for {
      opt <- refreshAsString(configuration)
      // Foreach over the Option: None passes through without decoding; a circe failure becomes
      // SerializationError; a success is paired with the configuration returned by the refresh.
      res <- IO.foreach(opt) { case (conf, str) =>
        IO.fromEither(decode[T](str)).mapBoth(io.alrelin.common.scala.config.SerializationError, conf -> _)
      }
    } yield res

  def refreshClusterDefinition(
      configuration: ExternalConfiguration
  ): ZIO[Has[
    ExternalConfigurationService
  ] with Has[ClustersConfigSerializationService] with Blocking, ConfigError, Option[(ExternalConfiguration, List[
    ClusterDefinition
  ])]] =
    for {
      opt <- refreshAsString(configuration)
      res <- ZIO.foreach(opt) { case (conf, str) =>
        // The password comes from the input configuration; a value that Password.from rejects is
        // turned into None rather than failing the read.
        ClustersConfigSerializationService(
          _.read(SerializedConfiguration(str), configuration.password.flatMap(p => Password.from(p).toOption))
        )
          .mapBoth(
            {
              case UnsupportedFormat(message)  => io.alrelin.common.scala.config.UnsupportedFormat(message)
              // The service's message is wrapped in a circe DecodingFailure with an empty cursor
              // history so it fits SerializationError.
              case SerializationError(message) => io.alrelin.common.scala.config.SerializationError(io.circe.DecodingFailure(message, List.empty))
              case UnreadableResource(message) => ConfigurationIsNotFile(message)
              case CompromiseContent           => ConfigurationCorrupted
              case RequiresPassword            => io.alrelin.common.scala.config.RequiresPassword
            },
            clusters => conf -> clusters.definitions
          )
      }
    } yield res

  def importClusterDefinition(
      configBasePath: java.nio.file.Path,
      configuration: String,
      password: Option[Password]
  ): ZIO[Has[ClustersConfigSerializationService] with Blocking, ConfigError, List[ClusterDefinition]] =
    for {
      // Here configuration is the serialized text itself, not a location to fetch.
      clusterDefinitions <- ClustersConfigSerializationService(
        _.read(SerializedConfiguration(configuration), password)
      )
        .mapError {
          case UnsupportedFormat(message)  => io.alrelin.common.scala.config.UnsupportedFormat(message)
          case SerializationError(message) => io.alrelin.common.scala.config.SerializationError(io.circe.DecodingFailure(message, List.empty))
          case UnreadableResource(message) => ConfigurationIsNotFile(message)
          case CompromiseContent           => ConfigurationCorrupted
          case RequiresPassword            => io.alrelin.common.scala.config.RequiresPassword
        }
      // Definitions are processed in order and the first failure aborts the import; store files
      // already written by earlier definitions stay on disk.
      clusterDefinitions <-
        clusterDefinitions.definitions.forEach(
          loadStoreFileLocally(configBasePath, _)
        )
    } yield clusterDefinitions

  def exportClusterDefinition(
      filePath: java.nio.file.Path,
      password: String,
      configs: ClustersConfig
  ): ZIO[Has[ClustersConfigSerializationService] with Blocking, ConfigError, Unit] =
    for {
      // The Left from Password.from is passed straight into the UnsupportedFormat constructor.
      pwd            <- ZIO.fromEither(Password.from(password)).mapError(io.alrelin.common.scala.config.UnsupportedFormat)
      serialized <- ClustersConfigSerializationService(_.write(configs, pwd))
        .mapError { case SerializationError(message) =>
          io.alrelin.common.scala.config.UnsupportedFormat(message)
        }
      // Any existing file is replaced by a new empty one only once the password and serialization
      // steps have succeeded.
      _              <- blocking.blocking(Task(deleteIfExists(filePath))).mapError(UnexpectedError)
      // createFile fails if the path appeared again after the delete, which surfaces as
      // UnexpectedError.
      _              <- blocking.blocking(Task(createFile(filePath))).mapError(UnexpectedError)
      _              <- blocking.blocking(Task(writeString(filePath, serialized.configuration))).mapError(UnexpectedError)
    } yield ()

  /**
   * Rewrites each optional key and trust store of the ksqlDB servers, Kafka Connect configs and
   * metrics so that it points to a local copy. A None store stays None, and within each entry the
   * key store is written before the trust store.
   */
  private def loadStoreFileLocally(
      configBasePath: java.nio.file.Path,
      cluster: ClusterDefinition
  ): ZIO[Has[ClustersConfigSerializationService] with Blocking, ConfigError, ClusterDefinition] = for {
    ksqlConfigs <- cluster.ksqlDbServers.configs.forEach { ksqldb =>
      val keyStore   = ksqldb.keyStore.forEach(loadConfigurationRessource(configBasePath))
      val trustStore = ksqldb.trustStore.forEach(loadConfigurationRessource(configBasePath))
      keyStore.zip(trustStore).map { case (ks, ts) =>
        ksqldb.copy(
          keyStore = ks,
          trustStore = ts
        )
      }
    }
    connectConfigs <- cluster.kafkaConnects.configs.forEach { connect =>
      val keyStore   = connect.keyStore.forEach(loadConfigurationRessource(configBasePath))
      val trustStore = connect.trustStore.forEach(loadConfigurationRessource(configBasePath))
      keyStore.zip(trustStore).map { case (ks, ts) =>
        connect.copy(
          keyStore = ks,
          trustStore = ts
        )
      }
    }
    metricsList <- cluster.metrics.forEach { metrics =>
      for {
        // Only the Jmx method carries store files; every other method is kept as is.
        method <- metrics.method.forEach {
          case jmx: ClusterDefinition.MetricsMethod.Jmx =>
            val ks = jmx.keyStore.forEach(loadConfigurationRessource(configBasePath))
            val ts = jmx.trustStore.forEach(loadConfigurationRessource(configBasePath))
            ks.zip(ts).map { case (keystore, truststore) =>
              ClusterDefinition.MetricsMethod.Jmx(
                auth = jmx.auth,
                port = jmx.port,
                keyStore = keystore,
                securedRegistry = jmx.securedRegistry,
                trustStore = truststore
              )
            }
          case other => ZIO.succeed(other)
        }
      } yield metrics.copy(method = method)
    }

  } yield cluster.copy(
    ksqlDbServers = cluster.ksqlDbServers.copy(configs = ksqlConfigs),
    kafkaConnects = cluster.kafkaConnects.copy(configs = connectConfigs),
    metrics = metricsList
  )

  // Writes the store content next to the imported configuration, under the first free "-N" suffixed name
  private def loadConfigurationRessource(
      configBasePath: java.nio.file.Path
  )(store: ClusterDefinition.StoreFileContent): ZIO[Blocking, ConfigError, ClusterDefinition.StoreFileContent] =
    for {
      // The normalized absolute base is the reference for the containment check below.
      basePath         <- Task(configBasePath.toAbsolutePath.normalize)
        .mapError(e => CantWriteKeyStoreFileError(e.getMessage))
      // A relative store path resolves under the base; an absolute one replaces it. For example,
      // base /conf with store path certs/ks.jks gives /conf/certs/ks.jks.
      importedConfPath <- Task(configBasePath.resolve(store.path.value).toAbsolutePath.normalize)
        .mapError(e => CantWriteKeyStoreFileError(e.getMessage))
      // The target's parent must lie under the base, compared by path components: "../x.jks"
      // against /conf resolves to /x.jks, whose parent / is outside, so the import fails. A target
      // with no parent also fails.
      _                <- ZIO
        .fail(CantWriteKeyStoreFileError(s"Store file path ${store.path.value} is outside of $basePath."))
        .unless(Option(importedConfPath.getParent).exists(_.startsWith(basePath)))
      _                <- blocking.blocking(Task(createDirectories(importedConfPath.getParent)))
        .mapError(e => CantWriteKeyStoreFileError(e.getMessage))
      // Tries suffixes 1 to 998 and writes the content to the first name that does not exist yet.
      // For example, if /conf/certs/ks.jks-1 exists, the store goes to ks.jks-2. runHead stops
      // after the first write, and if every candidate exists the result is None, which becomes the
      // "increment suffix" error.
      confPath         <- blocking.blocking(ZStream
        .range(1, 999)
        .map(i => get(s"$importedConfPath-$i").toAbsolutePath.normalize)
        .filterM(p => Task(!exists(p)))
        .mapM(p => Task(write(p, store.content.toArray)))
        .runHead
        .mapError(e => CantWriteKeyStoreFileError(e.getMessage))
        .someOrFail(CantWriteKeyStoreFileError("Can't create file with increment suffix.")))
    } yield store.copy(path = CCPath(confPath.toString))
}
