/*
 * Exercises ClusterDefinitionBuilder, whose build gives either an error message or a
 * ClusterDefinition. One test sets every section and checks how the text inputs are parsed. The
 * other checks which message build reports for missing or malformed input. fullCluster is shared
 * with other tests that need a complete definition whose store paths point at a real file.
 */
package io.alrelin.common.scala.config

import io.alrelin.clustersconfig.api.models.ClusterDefinition
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.UUID

object ClusterDefinitionBuilderTest {
  /** A cluster with every section set; its ksqlDB, Kafka Connect and JMX stores point at storeFile. */
  def fullCluster(storeFile: String): Either[String, ClusterDefinition] =
    // additionalProperties takes newline-separated key=value lines; the assertions below show the
    // blank line is skipped. headers takes comma-separated pairs, with the space after a comma
    // trimmed.
    new ClusterDefinitionBuilder()
      .bootstrapServers("localhost:9092")
      .clusterName("prod")
      .color("TEAL")
      .internalId(UUID.fromString("2f1c5a0e-6d1b-4a57-9a8c-3c7e9d2b1f00"))
      .additionalProperties("security.protocol=SSL\n\nlinger.ms=5")
      .zookeeperUrl("localhost:2181")
      .kafkaConnects(_.config(_.id("c1").name("connect").authBearer("t").headers("a=1, b=2").keyStore(storeFile, "ks")))
      .ksqlDbServers(_.config(_.id("k1").name("ksql").url("https://ksql:8088").authBasic("u", "p").trustStore(storeFile, "ts")))
      .metrics(_.enabled(true).jmx(_.port(9999).credentials("u", "p").keyStore(storeFile, "ks").trustStore(storeFile, "ts")))
      .schemaRegistry(_.url("http://sr:8081").authBearer("t").additionalProperties(Some("a=b")))
      .schemaRegistryGroup(_.enabled(true).regexes(List("sr-.*")).groupAsName("team"))
      .topicsGroup(_.enabled(true).regexes(List("t-.*")))
      .ssh(_.enabled(true).user("admin").port(2222).keyPair("/home/admin/.ssh/id", "secret"))
      .build
}

class ClusterDefinitionBuilderTest {
  @Test def buildsADefinitionWithEverySection(): Unit = {
    // fold(fail(_), identity) turns a Left into a test failure carrying its message. JUnit's
    // generic fail lets that branch stand in for a ClusterDefinition.
    val cluster = ClusterDefinitionBuilderTest.fullCluster("ks.jks").fold(fail(_), identity)
    assertEquals("prod", cluster.name.nes.value)
    assertEquals(Map("security.protocol" -> "SSL", "linger.ms" -> "5"), cluster.additionalProperties.values)
    assertEquals(Map("a" -> "1", "b" -> "2"), cluster.kafkaConnects.configs.head.headers.values)
    assertEquals("ks.jks", cluster.ksqlDbServers.configs.head.trustStore.get.path.value)
    // Metrics configured through jmx come out as the Jmx method.
    assertTrue(cluster.metrics.exists(_.method.exists(_.isInstanceOf[ClusterDefinition.MetricsMethod.Jmx])))
    assertTrue(List(cluster.color, cluster.zookeeperUrl, cluster.schemaRegistry, cluster.schemaRegistryGroups, cluster.topicGroups, cluster.ssh).forall(_.isDefined))
  }

  @Test def reportsTheFirstErrorUnderItsPrefixes(): Unit = {
    def cluster = new ClusterDefinitionBuilder().clusterName("prod").bootstrapServers("b:9092")
    // With no name set, the prefix reads [invalid], and the missing bootstrapServers is reported.
    assertEquals(Left("Cluster [invalid]: property bootstrapServers is required"), new ClusterDefinitionBuilder().build)
    // Once the name and servers are set, the error moves on to the missing internalId under the
    // real name.
    assertEquals(Left("Cluster [prod]: property internalId is required"), cluster.build)
    // Colour names are matched case-sensitively: 'red' is rejected although RED is allowed.
    assertEquals(Left("Cluster [prod]: color should be NONE, RED, BLUE, YELLOW, PINK, TEAL or GREEN, 'red' found"), cluster.color("red").build)
    def withId = cluster.internalId(UUID.randomUUID())
    // One line without '=' fails the whole build, and the message quotes that line.
    assertEquals(Left("Cluster [prod]: property should be 'key=value', 'bad' found"), withId.additionalProperties("a=1\nbad").build)
    // Errors from nested sections gain a second prefix carrying the section's name, here the Kafka
    // Connect name c rather than its id.
    assertEquals(
      Left("Cluster [prod]: Kafka Connect [c]: header should be 'key=value', 'x' found"),
      withId.kafkaConnects(_.config(_.id("c1").name("c").headers("a=1,x"))).build
    )
    // jmx(identity) sets no port. The missing port is reported even though metrics are disabled.
    assertEquals(
      Left("Cluster [prod]: Metrics: property metrics jmx port is required"),
      withId.metrics(_.enabled(false).jmx(identity)).build
    )
  }
}
