/*
 * Builds feature managers from a features server: each of the three Service methods goes through
 * the private fetch, which needs both a token and a valid subscription, reads the base URL from
 * the features.url system property, sends a GET with a bearer token and a five-second timeout, and
 * decodes one JSON field from the body. The decoded value comes back paired with the raw body, so
 * callers can keep that body as cachedData and pass it to a later call. Every failure along that
 * path is logged as a warning and replaced by decoding cachedData instead, so the returned UIO
 * never fails. The module-level accessors reach the Live implementation through the FeatureService
 * layer, which needs an sttp backend, a clock and logging.
 */
package io.alrelin.common.scala.features

import io.circe.Decoder
import io.circe.parser.parse
import sttp.client3._
import sttp.model.Uri
import zio._
import zio.clock.Clock
import zio.duration._
import zio.logging.{Logging, log}

import java.util.concurrent.TimeoutException

/**
 * Asks the features server, at the JVM system property features.url, which features a plan or a
 * resource's topics have. Without a token or a valid subscription nothing is asked and nothing is
 * enabled. Any failure is logged and falls back to the cached body when one is given.
 */
object FeatureService {
  type FeatureService = Has[Service]

  /**
   * cachedData is the body the features come from, to keep for the next start.
   */
  final case class CachingFeatureManager(features: Set[String], cachedData: Option[String]) extends FeatureManager {
    /**
     * A plain set lookup, so an empty set, as in nothingEnabled, answers false for every feature.
     */
    def isEnabled(feature: String): Boolean = features.contains(feature)
  }

  /**
   * topics is keyed by topic name, and None when nothing is enabled. A topic with no entry answers
   * as clusterFeatureManager does.
   */
  final case class CachingTopicFeatureManager(
      clusterFeatureManager: FeatureManager,
      topics: Option[Map[String, Set[String]]],
      cachedData: Option[String]
  ) {
    /**
     * With topics None, exists is false for every topic and feature, even ones
     * clusterFeatureManager enables. With a map, a topic that has an entry answers only from its
     * own set, which overrides the cluster. For example, with Map("t" -> Set("masking")), ("t",
     * "export") is false, while ("u", "export") asks clusterFeatureManager.
     */
    def isEnabled(topic: String, feature: String): Boolean =
      topics.exists(_.get(topic).fold(clusterFeatureManager.isEnabled(feature))(_.contains(feature)))
  }

  trait Service {
    def featureManager(
        token: Option[String],
        validSubscription: Boolean,
        resourceId: Option[String],
        planName: String
    ): UIO[FeatureManager]

    def cachingFeatureManager(
        token: Option[String],
        validSubscription: Boolean,
        resourceId: Option[String],
        cachedData: Option[String],
        planName: String
    ): UIO[CachingFeatureManager]

    def cachingTopicFeatureManager(
        clusterFeatureManager: FeatureManager,
        token: Option[String],
        validSubscription: Boolean,
        resourceId: Option[String],
        cachedData: Option[String],
        encodedTopicNamesMapping: Map[String, String]
    ): UIO[CachingTopicFeatureManager]
  }

  def featureManager(
      token: Option[String],
      validSubscription: Boolean,
      resourceId: Option[String],
      planName: String
  ): URIO[FeatureService, FeatureManager] =
    // Each accessor only takes the Service out of the Has environment and delegates to it.
    ZIO.accessM(_.get.featureManager(token, validSubscription, resourceId, planName))

  def cachingFeatureManager(
      token: Option[String],
      validSubscription: Boolean,
      resourceId: Option[String],
      cachedData: Option[String],
      planName: String
  ): URIO[FeatureService, CachingFeatureManager] =
    ZIO.accessM(_.get.cachingFeatureManager(token, validSubscription, resourceId, cachedData, planName))

  def cachingTopicFeatureManager(
      clusterFeatureManager: FeatureManager,
      token: Option[String],
      validSubscription: Boolean,
      resourceId: Option[String],
      cachedData: Option[String],
      encodedTopicNamesMapping: Map[String, String]
  ): URIO[FeatureService, CachingTopicFeatureManager] =
    ZIO.accessM(
      _.get.cachingTopicFeatureManager(
        clusterFeatureManager,
        token,
        validSubscription,
        resourceId,
        cachedData,
        encodedTopicNamesMapping
      )
    )

  val live: URLayer[Has[SttpBackend[Task, Any]] with Clock with Logging, FeatureService] =
    // The ascription to Service makes the layer provide Has[Service], not Has[Live]. One Live is
    // built per layer from the whole environment, and fetch uses that environment later.
    ZLayer.fromFunction((env: Has[SttpBackend[Task, Any]] with Clock with Logging) => new Live(env): Service)

  private final class Live(env: Has[SttpBackend[Task, Any]] with Clock with Logging) extends Service {
    /**
     * This is the shared answer when there is no token, the subscription is invalid, or the fetch
     * fails with no usable cache. Its cachedData is None, so nothing is kept for the next start.
     */
    private val nothingEnabled = CachingFeatureManager(Set.empty, None)

    def featureManager(
        token: Option[String],
        validSubscription: Boolean,
        resourceId: Option[String],
        planName: String
    ): UIO[FeatureManager] = cachingFeatureManager(token, validSubscription, resourceId, None, planName)

    def cachingFeatureManager(
        token: Option[String],
        validSubscription: Boolean,
        resourceId: Option[String],
        cachedData: Option[String],
        planName: String
    ): UIO[CachingFeatureManager] =
      // The sttp uri interpolator escapes planName as a path segment, adds resourceId when it is
      // Some and drops the query parameter when it is None. A Some result keeps its body as
      // cachedData. When the fetch fell back to the cache, that body is cachedData itself, so the
      // cache is kept.
      fetch[Set[String]](token, validSubscription, cachedData, "features")(base =>
        uri"$base/plans/$planName/features?resourceId=$resourceId"
      ).map(_.fold(nothingEnabled) { case (features, body) => CachingFeatureManager(features, Some(body)) })

    def cachingTopicFeatureManager(
        clusterFeatureManager: FeatureManager,
        token: Option[String],
        validSubscription: Boolean,
        resourceId: Option[String],
        cachedData: Option[String],
        encodedTopicNamesMapping: Map[String, String]
    ): UIO[CachingTopicFeatureManager] =
      fetch[Map[String, Set[String]]](token, validSubscription, cachedData, "topics")(base =>
        uri"$base/topics/features?resourceId=$resourceId"
      ).map { fetched =>
        // The server keys topics by encoded name. Each key is renamed through
        // encodedTopicNamesMapping, and keys with no mapping are dropped. For example, {"e1":
        // ["masking"]} with Map("e1" -> "orders") gives Map("orders" -> Set("masking")). If
        // nothing was fetched, topics stays None.
        val topics = fetched.map { case (byEncodedName, _) =>
          byEncodedName.flatMap { case (encoded, features) => encodedTopicNamesMapping.get(encoded).map(_ -> features) }
        }
        // This is the body the map was decoded from, fresh or cached, or None when nothing came
        // back.
        CachingTopicFeatureManager(clusterFeatureManager, topics, fetched.map(_._2))
      }

    /**
     * The field read from a fresh body, else from cachedData, with the body it was read from. None
     * when nothing is enabled.
     */
    private def fetch[A: Decoder](
        token: Option[String],
        validSubscription: Boolean,
        cachedData: Option[String],
        field: String
    )(request: String => Uri): UIO[Option[(A, String)]] = {
      // The body is parsed as JSON, the named field is decoded as A, and the result is paired with
      // the body. Malformed JSON, a missing field and a wrong type all give Left.
      def read(body: String) = parse(body).flatMap(_.hcursor.get[A](field)).map(_ -> body)
      // A token given with an invalid subscription is treated like no token, and no request is
      // sent.
      token.filter(_ => validSubscription) match {
        case None        => UIO.none
        // Every failure below (the property unset, a transport error, the timeout, a non-2xx
        // answer, a decode error) reaches catchAll. catchAll logs a warning and decodes cachedData
        // instead, giving None when the cache is absent or doesn't decode. provide(env) supplies
        // the backend, Clock and Logging, which turns this into a plain UIO.
        case Some(token) =>
          (for {
            // The property is read on every call, so setting it after the layer is built still
            // takes effect.
            base     <- ZIO.fromOption(sys.props.get("features.url")).orElseFail(new IllegalStateException("features.url is not set"))
            response <- basicRequest
                          .get(request(base))
                          .auth
                          .bearer(token)
                          .send(env.get[SttpBackend[Task, Any]])
                          .timeoutFail(new TimeoutException("features request timed out"))(5.seconds)
            // basicRequest gives the body as Left for a non-2xx status. That Left becomes an error
            // carrying the status code and the body text.
            body     <- ZIO.fromEither(response.body).mapError(body => new IllegalStateException(s"features server answered ${response.code}: $body"))
            fetched  <- ZIO.fromEither(read(body))
          } yield Some(fetched))
            .catchAll(e => log.warn(s"Can't fetch features: ${e.getMessage}").as(cachedData.flatMap(read(_).toOption)))
            .provide(env)
      }
    }
  }
}
