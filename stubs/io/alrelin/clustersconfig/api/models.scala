// Stand-in for the maker's library io.alrelin.clustersconfig: the cluster definition and its nested
// types, fields in the order that the project's constructors and copy calls use.
package io.alrelin.clustersconfig.api.models

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.clustersconfig._
import io.alrelin.primitives.types
import io.alrelin.primitives.types.{Color, Port, Secret, Url, Username}
import zio.Chunk

final case class ClusterDefinition(
    bootstrapServers: cluster.BootstrapServers,
    name: cluster.Name,
    color: Option[Color],
    internalId: cluster.InternalId,
    additionalProperties: properties.Properties,
    kafkaConnects: ClusterDefinition.KafkaConnect.Configs,
    ksqlDbServers: ClusterDefinition.KsqlDb.Configs,
    metrics: Option[ClusterDefinition.Metrics],
    schemaRegistry: Option[ClusterDefinition.SchemaRegistry],
    schemaRegistryGroups: Option[SchemaRegistryGroups],
    ssh: Option[ClusterDefinition.SSH],
    topicGroups: Option[TopicGroups],
    zookeeperUrl: Option[ZookeeperUrl]
)

object ClusterDefinition {
  final case class StoreFileContent(password: types.Password, content: Chunk[Byte], path: Path)

  sealed trait HttpAuth
  object HttpAuth {
    case object None                                                         extends HttpAuth
    final case class Basic(username: Username, password: types.Password)     extends HttpAuth
    final case class Bearer(token: Secret[NonEmptyString])                   extends HttpAuth
  }

  sealed trait JmxAuth
  object JmxAuth {
    case object None                                                           extends JmxAuth
    final case class Credentials(username: Username, password: types.Password) extends JmxAuth
  }

  final case class KafkaConnect(
      id: kafkaconnect.Id,
      name: kafkaconnect.Name,
      auth: KafkaConnect.Auth,
      headers: properties.Headers,
      keyStore: Option[StoreFileContent],
      trustStore: Option[StoreFileContent],
      unsecuredHttps: kafkaconnect.UnsecuredHttps,
      url: Option[Url]
  )
  object KafkaConnect {
    final case class Configs(configs: List[KafkaConnect])
    sealed trait Auth
    object Auth {
      case object None                                                     extends Auth
      final case class Basic(username: Username, password: types.Password) extends Auth
      final case class Bearer(token: Secret[NonEmptyString])               extends Auth
      object Bearer {
        def from(token: String): Either[String, Bearer] =
          NonEmptyString.from(token).left.map(_ => "bearer token must not be empty").map(t => Bearer(Secret.wrap(t)))
      }
    }
  }

  final case class KsqlDb(
      auth: HttpAuth,
      id: ksql.Id,
      name: ksql.Name,
      headers: properties.Headers,
      keyStore: Option[StoreFileContent],
      trustStore: Option[StoreFileContent],
      url: Option[Url]
  )
  object KsqlDb {
    final case class Configs(configs: List[KsqlDb])
  }

  final case class Metrics(status: Metrics.Status, method: Option[MetricsMethod])
  object Metrics {
    sealed trait Status
    object Status {
      case object Enabled  extends Status
      case object Disabled extends Status
    }
  }

  sealed trait MetricsMethod
  object MetricsMethod {
    final case class Jmx(
        auth: JmxAuth,
        port: Port,
        keyStore: Option[StoreFileContent],
        securedRegistry: jmx.SecuredRegistry,
        trustStore: Option[StoreFileContent]
    ) extends MetricsMethod
    final case class Jolokia(auth: HttpAuth, port: Port, prefix: jolokia.Prefix, protocol: jolokia.Protocol) extends MetricsMethod
  }

  final case class SchemaRegistry(auth: HttpAuth, url: Option[Url], additionalProperties: properties.Properties)

  final case class SSH(status: ssh.Status, user: Username, port: Port, auth: SSH.Auth)
  object SSH {
    sealed trait Auth
    object Auth {
      final case class Password(password: Option[types.Password])                        extends Auth
      final case class KeyPair(location: NonEmptyString, passphrase: Secret[NonEmptyString]) extends Auth
    }
  }
}
