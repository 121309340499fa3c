/*
 * Exposes the ZIO-based external configuration service to callers outside ZIO, turning each
 * operation into an OpaqueCancellableFuture. The class wraps the given JDK HttpClient as an http4s
 * client layer and combines it with the live crypto, entropy, file-store and serialization layers
 * into one environment. Each public method builds its service effect, provides that environment
 * and converts the result with japi, so no call order is needed.
 */
package io.alrelin.common.scala.config.japi

import io.alrelin.clustersconfig.ClustersConfig
import io.alrelin.clustersconfig.api.ClustersConfigSerializationService
import io.alrelin.clustersconfig.api.models.ClusterDefinition
import io.alrelin.clustersconfig.impl.crypto.{CryptoServiceLive, EntropySourceServiceLive}
import io.alrelin.clustersconfig.impl.{FileStoreRepository, ClustersConfigSerializationServiceLive}
import io.alrelin.common.scala.OpaqueCancellableFuture
import io.alrelin.common.scala.ZIOToJApi.RichZIO
import io.alrelin.common.scala.config.{
  ConfigError,
  ExternalConfiguration,
  ExternalConfigurationService,
  ExternalConfigurationServiceLive,
  UnexpectedError
}
import io.alrelin.primitives.types.Password
import org.http4s.client.Client
import org.http4s.jdkhttpclient.JdkHttpClient
import zio.blocking.Blocking
import zio.clock.Clock
import zio.{Has, Task, ZLayer, ZManaged}

import java.net.http.HttpClient
import java.nio.file.Path
import zio.interop.catz._

final class ExternalConfigurationServiceJapi(client: HttpClient) {

  private val httpLayer: ZLayer[Clock with Blocking, UnexpectedError, Has[Client[Task]]] =
    ZManaged
      .runtime[Clock with Blocking]
      .flatMap { implicit r =>
        JdkHttpClient[Task](client).toManagedZIO
      }
      .mapError(cause => UnexpectedError(cause))
      .toLayer

  type Env = Has[ExternalConfigurationService] with Has[ClustersConfigSerializationService] with Blocking
  private val env: ZLayer[Any, UnexpectedError, Has[ExternalConfigurationService] with Has[
    ClustersConfigSerializationService
  ] with Has[Blocking.Service]] =
    (((Clock.live ++ Blocking.live >>> httpLayer) >>>
      ExternalConfigurationServiceLive.layer) ++
      (((EntropySourceServiceLive.layer ++ CryptoServiceLive.layer) ++
        (Blocking.live >>> FileStoreRepository.layer)) >>>
        ClustersConfigSerializationServiceLive.layer) ++
      Blocking.live)

  def refreshClusterDefinition(
      configuration: ExternalConfiguration
  ): OpaqueCancellableFuture[Either[ConfigError, Option[(ExternalConfiguration, List[ClusterDefinition])]]] =
    ExternalConfigurationService
      .refreshClusterDefinition(configuration)
      .provideLayer(
        env
      )
      .japi

  def importClusterDefinition(
      confBasePath: Path,
      rawConfig: String,
      password: Option[String]
  ): OpaqueCancellableFuture[Either[ConfigError, List[ClusterDefinition]]] =
    ExternalConfigurationService
      .importClusterDefinition(confBasePath, rawConfig, password.flatMap(Password.from(_).toOption))
      .provideLayer(
        env
      )
      .japi

  def exportClusterDefinition(
      filePath: Path,
      password: String,
      configs: List[ClusterDefinition]
  ): OpaqueCancellableFuture[Either[ConfigError, Unit]] =
    ExternalConfigurationService
      .exportClusterDefinition(filePath, password, ClustersConfig(configs))
      .provideLayer(
        env
      )
      .japi

  def requirePassword(rawConfig: String): OpaqueCancellableFuture[Either[ConfigError, Boolean]] =
    ExternalConfigurationService
      .requirePassword(rawConfig)
      .provideLayer(
        env
      )
      .japi
}
