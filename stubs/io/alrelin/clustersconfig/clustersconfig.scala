// Stand-in for the maker's library io.alrelin.clustersconfig, which no registry serves: the cluster
// definition model that the project's code builds, copies and matches, with the members it calls.
package io.alrelin

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.clustersconfig.api.models.ClusterDefinition

import java.util.UUID
import scala.util.Try

package object clustersconfig {
  private[clustersconfig] def nonEmpty(name: String, value: String): Either[String, NonEmptyString] =
    NonEmptyString.from(value).left.map(_ => s"$name must not be empty")
}

package clustersconfig {

  final case class Path(value: String)

  final case class ZookeeperUrl(value: NonEmptyString)
  object ZookeeperUrl {
    private val hostPorts = """[^\s,:/]+:\d+(,[^\s,:/]+:\d+)*(/\S*)?""".r

    /** "host:port[,host:port…][/chroot]" */
    def from(value: String): Either[String, ZookeeperUrl] = value match {
      case hostPorts(_*) => nonEmpty("zookeeper url", value).map(ZookeeperUrl(_))
      case _             => Left(s"zookeeper url should be 'host:port[,host:port][/chroot]', '$value' found")
    }
  }

  final case class SchemaRegistryGroups(groups: cluster.GroupsDefinition)
  final case class TopicGroups(groups: cluster.GroupsDefinition)
  final case class ClustersConfig(definitions: List[ClusterDefinition])

  package cluster {
    final case class BootstrapServers(value: NonEmptyString)
    object BootstrapServers {
      def from(value: String): Either[String, BootstrapServers] = nonEmpty("bootstrap servers", value).map(BootstrapServers(_))
    }
    final case class Name(nes: NonEmptyString)
    object Name {
      def from(value: String): Either[String, Name] = nonEmpty("cluster name", value).map(Name(_))
    }
    final case class InternalId(value: UUID)
    object InternalId {
      def from(value: String): Either[String, InternalId] =
        Try(UUID.fromString(value)).toEither.left.map(_ => s"internal id should be a UUID, '$value' found").map(InternalId(_))
    }
    final case class GroupsDefinition(name: Option[GroupsDefinition.Name], regexes: List[io.alrelin.primitives.types.Regex], status: GroupsDefinition.Status)
    object GroupsDefinition {
      final case class Name(nes: NonEmptyString)
      sealed trait Status
      object Status {
        case object Enabled  extends Status
        case object Disabled extends Status
      }
    }
  }

  package jmx {
    final case class SecuredRegistry(value: Boolean)
  }

  package jolokia {
    final case class Prefix(value: NonEmptyString)
    object Prefix {
      def from(value: String): Either[String, Prefix] = nonEmpty("jolokia prefix", value).map(Prefix(_))
    }
    sealed trait Protocol
    object Protocol {
      case object Http  extends Protocol
      case object Https extends Protocol
      def from(value: String): Either[String, Protocol] = value match {
        case "http"  => Right(Http)
        case "https" => Right(Https)
        case other   => Left(s"jolokia protocol should be 'http' or 'https', '$other' found")
      }
    }
  }

  package kafkaconnect {
    final case class Id(value: NonEmptyString)
    object Id {
      def from(value: String): Either[String, Id] = nonEmpty("kafka connect id", value).map(Id(_))
    }
    final case class Name(nes: NonEmptyString)
    object Name {
      def from(value: String): Either[String, Name] = nonEmpty("kafka connect name", value).map(Name(_))
    }
    final case class UnsecuredHttps(value: Boolean)
  }

  package ksql {
    final case class Id(value: NonEmptyString)
    object Id {
      def from(value: String): Either[String, Id] = nonEmpty("ksqlDB id", value).map(Id(_))
    }
    final case class Name(nes: NonEmptyString)
    object Name {
      def from(value: String): Either[String, Name] = nonEmpty("ksqlDB name", value).map(Name(_))
    }
  }

  package object properties {
    type Properties = PropertiesMap[String]
    type Headers    = HeadersMap
  }
  package properties {
    final case class PropertiesMap[A](values: Map[String, A])
    object PropertiesMap {
      def fromMap[A](values: Map[String, A]): PropertiesMap[A] = PropertiesMap(values)
      def empty[A]: PropertiesMap[A]                           = PropertiesMap(Map.empty[String, A])
    }
    final case class HeadersMap(values: Map[String, String])
    object HeadersMap {
      def fromMap(values: Map[String, String]): HeadersMap = HeadersMap(values)
      val empty: HeadersMap                                = HeadersMap(Map.empty)
    }
  }

  package ssh {
    sealed trait Status
    object Status {
      case object Enabled  extends Status
      case object Disabled extends Status
    }
  }
}
