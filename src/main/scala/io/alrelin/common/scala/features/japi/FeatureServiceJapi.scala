/*
 * Exposes the FeatureService constructors to Java callers as OpaqueCancellableFuture results. Each
 * method builds the ZIO effect, supplies the env layer, and converts the effect with japi. The env
 * layer wires FeatureService.live to an sttp backend over the given HttpClient, a Clock and an
 * SLF4J logger.
 */
package io.alrelin.common.scala.features.japi

import io.alrelin.common.scala.{OpaqueCancellableFuture, ZIOToJApi}
import io.alrelin.common.scala.features.FeatureService.{CachingFeatureManager, CachingTopicFeatureManager, FeatureService}
import io.alrelin.common.scala.features.{FeatureManager, FeatureService}
import sttp.client3.httpclient.zio.HttpClientZioBackend
import zio.{URLayer, ZLayer}
import zio.clock.Clock
import zio.logging.slf4j.Slf4jLogger

/** Japi for [[FeatureService]] singleton
  */
final class FeatureServiceJapi(httpClient: java.net.http.HttpClient) {

  import ZIOToJApi._

  val env: URLayer[Clock, FeatureService] = {
    val clockLayer   = ZLayer.requires[Clock]
    val liveLayer    = FeatureService.live
    val backendLayer = ZLayer.succeed(HttpClientZioBackend.usingClient(httpClient))
    // The formatter ignores the log context and writes each message unchanged.
    val loggerLayer  = Slf4jLogger.make((_, message) => message)
    // The leading clockLayer passes the required Clock through to the output, next to the
    // FeatureService built from it.
    clockLayer ++ (backendLayer ++ clockLayer ++ loggerLayer >>> liveLayer)
  }

  def featureManager(
      token: Option[String],
      validSubscription: Boolean,
      resourceId: Option[String],
      planName: String
  ): OpaqueCancellableFuture[FeatureManager] =
    // provideCustomLayer adds env on top of the standard ZEnv, whose Clock meets env's only input.
    FeatureService
      .featureManager(token, validSubscription, resourceId, planName)
      .provideCustomLayer(env)
      .japi

  def cachingFeatureManager(
      token: Option[String],
      validSubscription: Boolean,
      resourceId: Option[String],
      cachedData: Option[String],
      planName: String
  ): OpaqueCancellableFuture[CachingFeatureManager] =
    FeatureService
      .cachingFeatureManager(token, validSubscription, resourceId, cachedData, planName)
      .provideCustomLayer(env)
      .japi

  def cachingTopicFeatureManager(
      clusterFeatureManager: FeatureManager,
      token: Option[String],
      validSubscription: Boolean,
      resourceId: Option[String],
      cachedData: Option[String],
      encodedTopicNamesMapping: Map[String, String]
  ): OpaqueCancellableFuture[CachingTopicFeatureManager] =
    // Unlike the others, this method then provides ZEnv.live explicitly, so japi gets an effect
    // that needs no environment.
    FeatureService
      .cachingTopicFeatureManager(
        clusterFeatureManager,
        token,
        validSubscription,
        resourceId,
        cachedData,
        encodedTopicNamesMapping
      )
      .provideCustomLayer(env)
      .provideLayer(zio.ZEnv.live)
      .japi
}
