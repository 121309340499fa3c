/*
 * Collects cluster settings through chained, mutable setter calls and turns them into one
 * validated ClusterDefinition. Each setter parses its input at once and stores either a Left error
 * message or the parsed value, so nothing fails until build is called. Sub-sections such as Kafka
 * Connect, ksqlDB, metrics, schema registry, groups and SSH each have their own builder,
 * configured through a function passed to the parent's setter. The parent's build calls every
 * child build inside one for-comprehension, stops at the first Left in field order, and prefixes
 * each error with the context it came from.
 */
package io.alrelin.common.scala.config

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.clustersconfig.Path
import io.alrelin.clustersconfig.SchemaRegistryGroups
import io.alrelin.clustersconfig.TopicGroups
import io.alrelin.clustersconfig.ZookeeperUrl
import io.alrelin.clustersconfig.api.models.ClusterDefinition
import io.alrelin.clustersconfig.api.models.ClusterDefinition.HttpAuth
import io.alrelin.clustersconfig.api.models.ClusterDefinition.JmxAuth
import io.alrelin.clustersconfig.api.models.ClusterDefinition.KafkaConnect
import io.alrelin.clustersconfig.api.models.ClusterDefinition.KafkaConnect.Auth
import io.alrelin.clustersconfig.api.models.ClusterDefinition.KsqlDb
import io.alrelin.clustersconfig.api.models.ClusterDefinition.MetricsMethod
import io.alrelin.clustersconfig.api.models.ClusterDefinition.StoreFileContent
import io.alrelin.clustersconfig.api.models.ClusterDefinition.{Metrics => InnerMetrics}
import io.alrelin.clustersconfig.api.models.ClusterDefinition.{SSH => InnerSsh}
import io.alrelin.clustersconfig.api.models.ClusterDefinition.{SchemaRegistry => InnerSchemaRegistry}
import io.alrelin.clustersconfig.cluster
import io.alrelin.clustersconfig.jmx
import io.alrelin.clustersconfig.jolokia
import io.alrelin.clustersconfig.kafkaconnect
import io.alrelin.clustersconfig.ksql
import io.alrelin.clustersconfig.properties
import io.alrelin.clustersconfig.ssh
import io.alrelin.primitives.types.Color
import io.alrelin.primitives.types.Password
import io.alrelin.primitives.types.Port
import io.alrelin.primitives.types.Regex
import io.alrelin.primitives.types.Secret
import io.alrelin.primitives.types.Url
import io.alrelin.primitives.types.Username
import zio.Chunk
import zio.prelude._

import java.util.UUID

/**
 * Holds the shared parsing helpers and every nested builder used by the class
 * ClusterDefinitionBuilder below.
 */
object ClusterDefinitionBuilder {
  /**
   * Starting value for optional fields: build reads Right(None) as "not set" and puts in a
   * default, so an untouched optional field never makes build fail.
   */
  private def optionalProperty[A]: Right[String, Option[A]] = Right(None)

  /**
   * Starting value for required fields: it stays a Left until a setter replaces it, so build fails
   * if the setter is never called; requiredProperty("ssh user") gives "property ssh user is
   * required".
   */
  private def requiredProperty[A](propertyName: String): Left[String, Nothing] =
    Left(s"property $propertyName is required")

  /**
   * Wraps a success in Some and leaves a Left unchanged, turning a parsed value into what an
   * optional field holds; on a value class, so no wrapper object is needed at runtime.
   */
  implicit private final class EitherOps[A, B](private val either: Either[A, B]) extends AnyVal {
    def asOption: Either[A, Option[B]] = either.map(Some(_))
  }

  /**
   * Splits the text on line breaks and drops empty lines, then requires every remaining line to be
   * key=value; one bad line makes the whole result a Left. Lines are not trimmed, so a line of
   * spaces with no '=' is an error. For a repeated key, toMap keeps the last value.
   */
  private def toProperties(value: String): Either[String, properties.Properties] =
    value.linesIterator
      .filterNot(_.isEmpty)
      .toList
      .forEach {
        // The interpolator pattern splits at the first '=', so "a=b=c" gives key "a" and value
        // "b=c", and "=v" gives an empty key.
        case s"$key=$value" => Right((key, value))
        case other          => Left(s"property should be 'key=value', '$other' found")
      }
      .map(_.toMap)
      .map(properties.PropertiesMap.fromMap)

  /**
   * Unlike toProperties, entries are separated by commas and trimmed, so "X-A=1, ,X-B=2" yields
   * two headers and the blank entry between the commas is dropped.
   */
  private def toHeaders(value: String): Either[String, properties.Headers] =
    value
      .split(",")
      .map(_.trim)
      .filterNot(_.isEmpty)
      .toList
      .forEach {
        case s"$key=$value" => Right((key, value))
        case other          => Left(s"header should be 'key=value', '$other' found")
      }
      .map(_.toMap)
      .map(properties.HeadersMap.fromMap)

  /**
   * Gathers any number of Kafka Connect entries; the parent passes in its one shared instance, so
   * repeated config calls add entries rather than replace them.
   */
  final class KafkaConnectsBuilder {
    private var configs: List[KafkaConnectBuilder]       = List.empty[KafkaConnectBuilder]
    def config(b: KafkaConnectBuilder => KafkaConnectBuilder): KafkaConnectsBuilder = {
      // Each call starts from a fresh KafkaConnectBuilder and appends the result, keeping entries
      // in call order.
      configs = configs :+ b(new KafkaConnectBuilder)
      this
    }
    /**
     * Traverses the entries in order; with no entries it gives an empty Configs, and any failing
     * entry makes the whole result a Left.
     */
    private[config] def build: Either[String, KafkaConnect.Configs] = configs.forEach(_.build).map(KafkaConnect.Configs)
  }

  /**
   * Same collecting scheme as KafkaConnectsBuilder, for ksqlDB servers; configs is public and can
   * also be replaced directly.
   */
  final class KsqlDbServersBuilder {
    var configs: List[KsqlDbServerBuilder]           = Nil
    def config(b: KsqlDbServerBuilder => KsqlDbServerBuilder): KsqlDbServersBuilder = {
      configs = configs :+ b(new KsqlDbServerBuilder)
      this
    }
    private[config] def build: Either[String, KsqlDb.Configs] = configs.forEach(_.build).map(KsqlDb.Configs)
  }

  /**
   * Id and name are required; every other field is optional. Calling a setter again overwrites the
   * earlier value, including an earlier error.
   */
  final class KafkaConnectBuilder {
    val component = "kafkaconnect"
    var id: Either[String, kafkaconnect.Id]                           = requiredProperty(s"$component id")
    var name: Either[String, kafkaconnect.Name]                       = requiredProperty(s"$component name")
    var auth: Either[String, Option[Auth]]                            = optionalProperty
    var headers: Either[String, Option[properties.Headers]]           = optionalProperty
    var keyStore: Either[String, Option[StoreFileContent]]            = optionalProperty
    var trustStore: Either[String, Option[StoreFileContent]]          = optionalProperty
    var unsecuredHttps: Either[String, Option[kafkaconnect.UnsecuredHttps]] = optionalProperty
    /**
     * Unlike the other fields, url never holds a Left: a string that Url.from rejects is stored as
     * Right(None), so it reads the same as an unset url at build time.
     */
    var url: Either[String, Option[Url]]                              = optionalProperty
    def id(value: String): KafkaConnectBuilder                        = {
      id = kafkaconnect.Id.from(value)
      this
    }
    def name(value: String): KafkaConnectBuilder                      = {
      name = kafkaconnect.Name.from(value)
      this
    }
    def noAuth(): KafkaConnectBuilder                                 = {
      auth = Right(Auth.None).asOption
      this
    }
    /**
     * Username is checked before password, so when both are invalid only the username error is
     * kept.
     */
    def authBasic(username: String, password: String): KafkaConnectBuilder = {
      auth = Username
        .from(username)
        .flatMap(user => Password.from(password).map(pwd => Some(Auth.Basic(user, pwd))))
      this
    }
    def authBearer(token: String): KafkaConnectBuilder = {
      // Auth.Bearer.from does its own check on the token; its Left is stored as is.
      auth = Auth.Bearer.from(token).asOption
      this
    }
    def headers(value: String): KafkaConnectBuilder = {
      headers = toHeaders(value).map(Some(_))
      this
    }
    def keyStore(path: String, password: String): KafkaConnectBuilder = {
      // The store content is left empty; only the path and password are kept.
      keyStore = Password
        .from(password)
        .map(pwd => Some(StoreFileContent(pwd, Chunk.empty, Path(path))))
      this
    }
    def trustStore(path: String, password: String): KafkaConnectBuilder = {
      // The store content is left empty; only the path and password are kept.
      trustStore = Password
        .from(password)
        .map(pwd => Some(StoreFileContent(pwd, Chunk.empty, Path(path))))
      this
    }

    def unsecuredHttps(value: Boolean): KafkaConnectBuilder = {
      unsecuredHttps = Right(kafkaconnect.UnsecuredHttps(value)).asOption
      this
    }
    def url(value: String): KafkaConnectBuilder = {
      url = Right(Url.from(value).toOption)
      this
    }

    /**
     * Unset optional values become Auth.None, empty headers and UnsecuredHttps(false). Errors get
     * the connect name as context, or "invalid" when the name itself did not parse: a missing id
     * with name "c1" gives "Kafka Connect [c1]: property kafkaconnect id is required".
     */
    def build: Either[String, KafkaConnect] = (for {
      id <- id
      name <- name
      auth <- auth
      headers <- headers
      keyStore <- keyStore
      trustStore <- trustStore
      unsecuredHttps <- unsecuredHttps
      url <- url
    } yield KafkaConnect(id, name, auth.getOrElse(Auth.None), headers.getOrElse(properties.HeadersMap.empty), keyStore, trustStore, unsecuredHttps.getOrElse(kafkaconnect.UnsecuredHttps(false)), url))
      .left
      .map(err => s"Kafka Connect [${name.fold(_ => "invalid", _.nes)}]: $err")
  }

  /**
   * Mirrors KafkaConnectBuilder for a ksqlDB server, with HttpAuth in place of the Kafka Connect
   * Auth type and no unsecured-HTTPS flag.
   */
  final class KsqlDbServerBuilder {
    val component = "ksql"
    var id: Either[String, ksql.Id]                                    = requiredProperty(s"$component id")
    var name: Either[String, ksql.Name]                                = requiredProperty(s"$component name")
    var headers: Either[String, Option[properties.Headers]]            = optionalProperty
    var keyStore: Either[String, Option[StoreFileContent]]             = optionalProperty
    var trustStore: Either[String, Option[StoreFileContent]]           = optionalProperty
    var url: Either[String, Option[Url]]                               = optionalProperty
    var auth: Either[String, Option[ClusterDefinition.HttpAuth]] = optionalProperty

    def id(value: String): KsqlDbServerBuilder   = {
      id = ksql.Id.from(value)
      this
    }
    def name(value: String): KsqlDbServerBuilder = {
      name = ksql.Name.from(value)
      this
    }
    def headers(value: String): KsqlDbServerBuilder = {
      headers = toHeaders(value).map(Some(_))
      this
    }
    def keyStore(path: String, password: String): KsqlDbServerBuilder = {
      // The store content is left empty; only the path and password are kept.
      keyStore = Password
        .from(password)
        .map(pwd => Some(StoreFileContent(pwd, Chunk.empty, Path(path))))
      this
    }
    def trustStore(path: String, password: String): KsqlDbServerBuilder = {
      // The store content is left empty; only the path and password are kept.
      trustStore = Password
        .from(password)
        .map(pwd => Some(StoreFileContent(pwd, Chunk.empty, Path(path))))
      this
    }

    def url(value: String): KsqlDbServerBuilder = {
      url = Right(Url.from(value).toOption)
      this
    }
    def noAuth(): KsqlDbServerBuilder           = {
      auth = Right(HttpAuth.None).asOption
      this
    }
    def authBasic(username: String, password: String): KsqlDbServerBuilder = {
      auth = Username
        .from(username)
        .flatMap(user => Password.from(password).map(pwd => Some(HttpAuth.Basic(user, pwd))))
      this
    }
    def authBearer(token: String): KsqlDbServerBuilder = {
      // An empty token fails NonEmptyString.from; a valid one is wrapped as a Secret before it is
      // stored.
      auth = NonEmptyString.from(token).map(nes => HttpAuth.Bearer(Secret.wrap(nes))).asOption
      this
    }

    /**
     * Same as the Kafka Connect build: the first Left in field order wins, a missing auth becomes
     * HttpAuth.None, and errors are prefixed with "KsqlDB [name]".
     */
    private[config] def build: Either[String, KsqlDb] = (for {
      id <- id
      name <- name
      headers <- headers
      keyStore <- keyStore
      trustStore <- trustStore
      url <- url
      auth <- auth
    } yield KsqlDb(
      auth.getOrElse(HttpAuth.None),
      id,
      name,
      headers.getOrElse(properties.HeadersMap.empty),
      keyStore,
      trustStore,
      url
    )).left.map(err => s"KsqlDB [${name.fold(_ => "invalid", _.nes)}]: $err")
  }

  /**
   * Status is required; the collection method is optional and holds one of JMX or Jolokia.
   */
  final class MetricsBuilder {
    var enabled: Either[String, InnerMetrics.Status] = requiredProperty("metrics status")
    var method: Option[MetricsMethodBuilder]         = None
    def enabled(enable: Boolean): MetricsBuilder     = {
      enabled = Right(if (enable) InnerMetrics.Status.Enabled
                      else InnerMetrics.Status.Disabled)
      this
    }
    def jmx(b: JmxBuilder => JmxBuilder): MetricsBuilder = {
      // jmx and jolokia both write the same method field, so whichever is called last is the one
      // that gets built.
      method = Some(b(new JmxBuilder))
      this
    }
    def jolokia(b: JolokiaBuilder => JolokiaBuilder): MetricsBuilder = {
      method = Some(b(new JolokiaBuilder))
      this
    }

    private[config] def build: Either[String, InnerMetrics] = (for {
      status <- enabled
      // Traversing the Option gives Right(None) when no method was chosen and lifts the method's
      // own result otherwise.
      method <- method.forEach(_.build)
    } yield InnerMetrics(status, method)).left.map(err => s"Metrics: $err")
  }

  /**
   * Lets MetricsBuilder keep either method builder in one field and build it without knowing which
   * one it holds.
   */
  sealed trait MetricsMethodBuilder {
    private[config] def build: Either[String, MetricsMethod]
  }

  /**
   * Only the port is required. Errors from this builder carry no prefix of their own; they reach
   * the caller with the "Metrics: " prefix added by MetricsBuilder.
   */
  final class JmxBuilder extends MetricsMethodBuilder {
    var port: Either[String, Port]                                   = requiredProperty("metrics jmx port")
    var keyStore: Either[String, Option[StoreFileContent]]           = optionalProperty
    var trustStore: Either[String, Option[StoreFileContent]]         = optionalProperty
    var auth: Either[String, Option[ClusterDefinition.JmxAuth]]      = optionalProperty
    /**
     * A plain Option rather than an Either, because setting it cannot fail; an unset value becomes
     * SecuredRegistry(true) at build time.
     */
    var securedRegistry: Option[jmx.SecuredRegistry]                 = None

    def port(value: Int): JmxBuilder                 = {
      port = Port.from(value)
      this
    }
    def keyStore(path: String, password: String): JmxBuilder = {
      // The store content is left empty; only the path and password are kept.
      keyStore = Password
        .from(password)
        .map(pwd => Some(StoreFileContent(pwd, Chunk.empty, Path(path))))
      this
    }
    def securedRegistry(value: Boolean): JmxBuilder  = {
      securedRegistry = Some(jmx.SecuredRegistry(value))
      this
    }
    def trustStore(path: String, password: String): JmxBuilder = {
      // The store content is left empty; only the path and password are kept.
      trustStore = Password
        .from(password)
        .map(pwd => Some(StoreFileContent(pwd, Chunk.empty, Path(path))))
      this
    }
    def noAuth(): JmxBuilder                         = {
      auth = Right(Some(JmxAuth.None))
      this
    }
    /**
     * Unlike the HTTP builders, the auth field here is set to Some through asOption after the
     * username and password checks.
     */
    def credentials(username: String, password: String): JmxBuilder = {
      auth = Username
        .from(username)
        .flatMap(user => Password.from(password).map(pwd => JmxAuth.Credentials(user, pwd)))
        .asOption
      this
    }

    /**
     * Auth is checked first, so a bad credential is reported ahead of a missing port.
     */
    override private[config] def build: Either[String, MetricsMethod.Jmx] = for {
      auth <- auth
      port <- port
      keyStore <- keyStore
      trustStore <- trustStore
    } yield MetricsMethod.Jmx(
      auth.getOrElse(JmxAuth.None),
      port,
      keyStore,
      securedRegistry.getOrElse(jmx.SecuredRegistry(true)),
      trustStore
    )
  }

  /**
   * Port, prefix and protocol are all required; auth falls back to HttpAuth.None when unset.
   */
  final class JolokiaBuilder extends MetricsMethodBuilder {
    var port: Either[String, Port]                 = requiredProperty("metrics Jolokia port")
    var prefix: Either[String, jolokia.Prefix]     = requiredProperty("metrics Jolokia prefix")
    var protocol: Either[String, jolokia.Protocol] = requiredProperty("metrics Jolokia protocol")
    var auth: Either[String, Option[HttpAuth]]    = optionalProperty

    def port(value: Int): JolokiaBuilder         = {
      port = Port.from(value)
      this
    }
    def prefix(value: String): JolokiaBuilder    = {
      prefix = jolokia.Prefix.from(value)
      this
    }
    def protocol(value: String): JolokiaBuilder  = {
      protocol = jolokia.Protocol.from(value)
      this
    }
    def noAuth(): JolokiaBuilder                 = {
      auth = Right(HttpAuth.None).asOption
      this
    }
    def authBasic(username: String, password: String): JolokiaBuilder = {
      auth = Username.from(username).flatMap(user => Password.from(password).map(pwd => HttpAuth.Basic(user, pwd))).asOption
      this
    }
    def authBearer(token: String): JolokiaBuilder = {
      auth = NonEmptyString.from(token).map(nes => HttpAuth.Bearer(Secret.wrap(nes))).asOption
      this
    }

    /**
     * The first Left in the order auth, port, prefix, protocol is returned without any prefix;
     * MetricsBuilder adds "Metrics: ".
     */
    override private[config] def build: Either[String, MetricsMethod.Jolokia] = for {
      auth <- auth
      port <- port
      prefix <- prefix
      protocol <- protocol
    } yield MetricsMethod.Jolokia(auth.getOrElse(HttpAuth.None), port, prefix, protocol)
  }

  /**
   * Every field is optional, so a schema registry section set with no calls builds to no auth, no
   * url and empty properties.
   */
  final class SchemaRegistryBuilder {
    val component = "schemaregistry"
    var url: Either[String, Option[Url]]                                   = optionalProperty
    var auth: Either[String, Option[HttpAuth]]                             = optionalProperty
    var additionalProperties: Either[String, Option[properties.Properties]] = optionalProperty

    def url(value: String): SchemaRegistryBuilder      = {
      // A url that Url.from rejects is kept as Right(None), the same as never setting it.
      url = Right(Url.from(value).toOption)
      this
    }
    def noAuth(): SchemaRegistryBuilder                = {
      auth = Right(HttpAuth.None).asOption
      this
    }
    def authBasic(username: String, password: String): SchemaRegistryBuilder = {
      auth = Username.from(username).flatMap(user => Password.from(password).map(pwd => HttpAuth.Basic(user, pwd))).asOption
      this
    }
    def authBearer(token: String): SchemaRegistryBuilder = {
      auth = NonEmptyString.from(token).map(nes => HttpAuth.Bearer(Secret.wrap(nes))).asOption
      this
    }
    def additionalProperties(value: Option[String]): SchemaRegistryBuilder = {
      // None resets the field to Right(None); Some(text) is parsed by toProperties and a parse
      // failure is stored as the Left.
      additionalProperties = value.forEach(toProperties)
      this
    }

    /**
     * Errors are prefixed with "Schema Registry: " before the cluster prefix is added around them.
     */
    private[config] def build: Either[String, InnerSchemaRegistry] = (for {
      auth <- auth
      url <- url
      additionalProperties <- additionalProperties
    } yield InnerSchemaRegistry(auth.getOrElse(HttpAuth.None), url, additionalProperties.getOrElse(properties.PropertiesMap.empty)))
      .left
      .map(err => s"Schema Registry: $err")
  }

  /**
   * All three fields are optional; an untouched builder yields a definition with no name, no
   * regexes and Disabled status.
   */
  final class SchemaRegistryGroupBuilder {
    var enabled: Either[String, Option[cluster.GroupsDefinition.Status]] = optionalProperty
    var regexes: Either[String, Option[List[Regex]]]                     = optionalProperty
    var name: Either[String, Option[cluster.GroupsDefinition.Name]]      = optionalProperty

    def enabled(enable: Boolean): SchemaRegistryGroupBuilder = {
      enabled = Right(if (enable) cluster.GroupsDefinition.Status.Enabled else cluster.GroupsDefinition.Status.Disabled).asOption
      this
    }
    def regexes(values: List[String]): SchemaRegistryGroupBuilder = {
      // Every pattern must pass Regex.from; a single bad pattern turns the whole list into a Left.
      regexes = values.forEach(Regex.from).asOption
      this
    }
    def groupAsName(value: String): SchemaRegistryGroupBuilder = {
      name = NonEmptyString.from(value).map(nes => cluster.GroupsDefinition.Name(nes)).asOption
      this
    }

    /**
     * No prefix is added here, so a bad regex shows only the outer "Cluster [name]: " context.
     */
    private[config] def build: Either[String, SchemaRegistryGroups] = for {
      groupAsName <- name
      regexes <- regexes
      status <- enabled
    } yield SchemaRegistryGroups(cluster.GroupsDefinition(groupAsName, regexes.getOrElse(List.empty), status.getOrElse(cluster.GroupsDefinition.Status.Disabled)))
  }

  /**
   * Same rules as SchemaRegistryGroupBuilder, building TopicGroups instead.
   */
  final class TopicsGroupBuilder {
    var enabled: Either[String, Option[cluster.GroupsDefinition.Status]] = optionalProperty
    var regexes: Either[String, Option[List[Regex]]]                     = optionalProperty
    var name: Either[String, Option[cluster.GroupsDefinition.Name]]      = optionalProperty

    def enabled(enable: Boolean): TopicsGroupBuilder = {
      enabled = Right(if (enable) cluster.GroupsDefinition.Status.Enabled else cluster.GroupsDefinition.Status.Disabled).asOption
      this
    }
    def regexes(values: List[String]): TopicsGroupBuilder = {
      regexes = values.forEach(Regex.from).asOption
      this
    }
    def groupAsName(value: String): TopicsGroupBuilder = {
      name = NonEmptyString.from(value).map(nes => cluster.GroupsDefinition.Name(nes)).asOption
      this
    }

    private[config] def build: Either[String, TopicGroups] = for {
      groupAsName <- name
      regexes <- regexes
      status <- enabled
    } yield TopicGroups(cluster.GroupsDefinition(groupAsName, regexes.getOrElse(List.empty), status.getOrElse(cluster.GroupsDefinition.Status.Disabled)))
  }

  /**
   * Only the user is required; port starts at 22 and auth at password mode with no password, so
   * both have working defaults.
   */
  final class SshBuilder {
    var enabled: Either[String, Option[ssh.Status]]      = optionalProperty
    /**
     * Starts as a parsed value rather than a Left, so port 22 is used when port is never called.
     */
    var port: Either[String, Port]                       = Port.from(22)
    var user: Either[String, Username]                   = requiredProperty("ssh user")
    var auth: Either[String, InnerSsh.Auth]              = Right(InnerSsh.Auth.Password(None))

    def enabled(enable: Boolean): SshBuilder = {
      enabled = Right(if (enable) ssh.Status.Enabled else ssh.Status.Disabled).asOption
      this
    }
    def password(value: String): SshBuilder = {
      // password and keyPair write the same auth field; the last call decides the method.
      auth = Password.from(value).map(pwd => InnerSsh.Auth.Password(Some(pwd)))
      this
    }
    /**
     * Both the key location and the passphrase must be non-empty; the location is checked first,
     * and the passphrase is kept as a Secret.
     */
    def keyPair(location: String, password: String): SshBuilder = {
      auth = for {
        location <- NonEmptyString.from(location)
        passphrase <- NonEmptyString.from(password).map(Secret.wrap(_))
      } yield InnerSsh.Auth.KeyPair(location, passphrase)
      this
    }
    def port(value: Int): SshBuilder = {
      port = Port.from(value)
      this
    }
    def user(value: String): SshBuilder = {
      user = Username.from(value)
      this
    }

    /**
     * An unset enabled flag becomes Disabled; errors are prefixed with "SSH: ".
     */
    private[config] def build: Either[String, InnerSsh] = (for {
      enabled <- enabled
      user <- user
      port <- port
      method <- auth
    } yield InnerSsh(enabled.getOrElse(ssh.Status.Disabled), user, port, method))
      .left
      .map(err => s"SSH: $err")
  }

}

/**
 * bootstrapServers, clusterName and internalId are required; every other field and section is
 * optional.
 */
final class ClusterDefinitionBuilder {
  import ClusterDefinitionBuilder._

  var bootstrapServers: Either[String, cluster.BootstrapServers]        = requiredProperty("bootstrapServers")
  var clusterName: Either[String, cluster.Name]                         = requiredProperty("clusterName")
  var color: Either[String, Option[Color]]                              = optionalProperty
  var internalId: Either[String, cluster.InternalId]                    = requiredProperty("internalId")
  var additionalProperties: Either[String, Option[properties.PropertiesMap[String]]] =
    optionalProperty
  var zookeeperUrl: Either[String, Option[ZookeeperUrl]]                = optionalProperty
  /**
   * Kept as vals and handed to the caller each time, so entries from several kafkaConnects or
   * ksqlDbServers calls add up, while the var sections below are replaced by each call.
   */
  val kafkaConnectBuilder: KafkaConnectsBuilder                         = new KafkaConnectsBuilder
  val ksqlDbServersBuilder: KsqlDbServersBuilder                        = new KsqlDbServersBuilder
  var metricsBuilder: Option[MetricsBuilder]                            = None
  var schemaRegistryBuilder: Option[SchemaRegistryBuilder]              = None
  var schemaRegistryGroupBuilder: Option[SchemaRegistryGroupBuilder]    = None
  var topicsGroupBuilder: Option[TopicsGroupBuilder]                    = None
  var sshBuilder: Option[SshBuilder]                                    = None

  def bootstrapServers(value: String): ClusterDefinitionBuilder = {
    bootstrapServers = cluster.BootstrapServers.from(value)
    this
  }

  def clusterName(value: String): ClusterDefinitionBuilder = {
    clusterName = cluster.Name.from(value)
    this
  }

  /**
   * The value must be one of these exact upper-case names. Any other string gives a Left from
   * build. "NONE" gives the same result as never setting a color.
   */
  def color(value: String): ClusterDefinitionBuilder = {
    // Wraps the parsed color in Some so it fits the field; a parse Left passes through unchanged.
    def fromHex(hex: String): Either[String, Option[Color]] = Color.fromHexString(hex).map(Some(_))
    color = value match {
      case "NONE"   => Right(None)
      case "RED"    => fromHex("0xe34a35ff")
      case "BLUE"   => fromHex("0x6a97faff")
      case "YELLOW" => fromHex("0xbfc14bff")
      case "PINK"   => fromHex("0xecabedff")
      case "TEAL"   => fromHex("0x5ad6c5ff")
      case "GREEN"  => fromHex("0x5bd074ff")
      // Matching is exact, so "red" or " RED" falls here and is stored as a Left.
      case other    => Left(s"color should be NONE, RED, BLUE, YELLOW, PINK, TEAL or GREEN, '$other' found")
    }
    this
  }

  def internalId(value: UUID): ClusterDefinitionBuilder = {
    // The UUID is passed on in its standard text form, and cluster.InternalId.from checks it.
    internalId = cluster.InternalId.from(value.toString)
    this
  }

  def additionalProperties(value: String): ClusterDefinitionBuilder = {
    additionalProperties = toProperties(value).map(Some(_))
    this
  }

  def zookeeperUrl(value: String): ClusterDefinitionBuilder = {
    // An invalid Zookeeper URL is stored as Right(None) and never makes build fail.
    zookeeperUrl = Right(ZookeeperUrl.from(value).toOption)
    this
  }

  def kafkaConnects(b: KafkaConnectsBuilder => KafkaConnectsBuilder): ClusterDefinitionBuilder = {
    // The function's return value is ignored; this still works because config changes the shared
    // builder in place.
    b(kafkaConnectBuilder)
    this
  }

  def ksqlDbServers(b: KsqlDbServersBuilder => KsqlDbServersBuilder): ClusterDefinitionBuilder = {
    b(ksqlDbServersBuilder)
    this
  }

  def metrics(b: MetricsBuilder => MetricsBuilder): ClusterDefinitionBuilder = {
    // A fresh MetricsBuilder on each call, so calling metrics twice keeps only the second setup.
    metricsBuilder = Some(b(new MetricsBuilder))
    this
  }

  def schemaRegistry(b: SchemaRegistryBuilder => SchemaRegistryBuilder): ClusterDefinitionBuilder = {
    schemaRegistryBuilder = Some(b(new SchemaRegistryBuilder))
    this
  }

  def schemaRegistryGroup(b: SchemaRegistryGroupBuilder => SchemaRegistryGroupBuilder): ClusterDefinitionBuilder = {
    schemaRegistryGroupBuilder = Some(b(new SchemaRegistryGroupBuilder))
    this
  }

  def topicsGroup(b: TopicsGroupBuilder => TopicsGroupBuilder): ClusterDefinitionBuilder = {
    topicsGroupBuilder = Some(b(new TopicsGroupBuilder))
    this
  }

  def ssh(b: SshBuilder => SshBuilder): ClusterDefinitionBuilder = {
    sshBuilder = Some(b(new SshBuilder))
    this
  }

  /**
   * Fields and sections are checked in the order listed, and the first Left ends the build.
   * Section errors nest inside the cluster prefix: with name "prod" and no metrics status this
   * returns "Cluster [prod]: Metrics: property metrics status is required".
   */
  def build: Either[String, ClusterDefinition] =
    (for {
      bootstrapServers     <- bootstrapServers
      clusterName          <- clusterName
      color                <- color
      internalId           <- internalId
      additionalProperties <- additionalProperties
      zkUrl                <- zookeeperUrl
      // Always built, so with no entries the cluster gets empty Kafka Connect and ksqlDB lists
      // rather than an error.
      kafkaConnects        <- kafkaConnectBuilder.build
      ksqlDbServers        <- ksqlDbServersBuilder.build
      // Each optional section gives Right(None) when it was never configured, and its own result
      // otherwise.
      metrics              <- metricsBuilder.forEach(_.build)
      schemaRegistry       <- schemaRegistryBuilder.forEach(_.build)
      srGroup              <- schemaRegistryGroupBuilder.forEach(_.build)
      ssh                  <- sshBuilder.forEach(_.build)
      topicsGroup          <- topicsGroupBuilder.forEach(_.build)
    } yield ClusterDefinition(
      bootstrapServers,
      clusterName,
      color,
      internalId,
      additionalProperties.getOrElse(properties.PropertiesMap.empty),
      kafkaConnects,
      ksqlDbServers,
      metrics,
      schemaRegistry,
      srGroup,
      ssh,
      topicsGroup,
      zkUrl
    ))
      .left
      .map(err => s"Cluster [${clusterName.fold(_ => "invalid", _.nes)}]: $err")
}
