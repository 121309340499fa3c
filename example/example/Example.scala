// A short example of the library, run by the README's example command. It prints each result.
package example

import io.alrelin.common.scala.OpaqueCancellableFuture
import io.alrelin.common.scala.config.japi.ExternalConfigurationServiceJapi
import io.alrelin.common.scala.config.{ClusterDefinitionBuilder, LocalFile}
import io.alrelin.common.scala.features.japi.FeatureServiceJapi

import java.net.http.HttpClient
import java.nio.file.Files
import java.util.UUID
import scala.concurrent.Await
import scala.concurrent.duration._

object Example {
  /**
   * Blocks up to one minute on the future's Scala Future. Await.result throws a TimeoutException
   * past that and rethrows the exception of a failed future.
   */
  private def await[A](future: OpaqueCancellableFuture[A]): A = Await.result(future.value, 1.minute)

  def main(args: Array[String]): Unit = {
    val folder   = Files.createTempDirectory("example")
    // The Kafka Connect config below refers to this file by path, so the file must exist before
    // the export reads it.
    val keyStore = Files.write(folder.resolve("keystore.jks"), "key store bytes".getBytes)
    // build gives an Either of an error message or a ClusterDefinition. With Left,
    // cluster.toSeq.toList below is empty, so the export gets no clusters.
    val cluster = new ClusterDefinitionBuilder()
      .bootstrapServers("localhost:9092")
      .clusterName("local")
      .internalId(UUID.randomUUID())
      .kafkaConnects(_.config(_.id("connect").name("Connect").url("http://localhost:8083").keyStore(keyStore.toString, "changeit")))
      .build
    println(s"build: $cluster")

    val clusters = new ExternalConfigurationServiceJapi(HttpClient.newHttpClient())
    val exported = folder.resolve("clusters.enc")
    println(s"export: ${await(clusters.exportClusterDefinition(exported, "password", cluster.toSeq.toList))}")
    // The raw exported text is what both requirePassword and importClusterDefinition take.
    val raw = Files.readString(exported)
    println(s"requirePassword: ${await(clusters.requirePassword(raw))}")
    println(s"import: ${await(clusters.importClusterDefinition(folder.resolve("imported"), raw, Some("password")))}")
    // knownSha is None, so the file is always read and returned along with its current SHA.
    println(s"refresh: ${await(clusters.refreshClusterDefinition(LocalFile(exported.toString, None, Some("password"))))}")

    // The Java side tells whether the subscription is valid; the features server judges the token.
    val features = await(new FeatureServiceJapi(HttpClient.newHttpClient()).featureManager(Some("example-token"), true, None, "pro"))
    // Each feature name is paired with the manager's isEnabled answer.
    println(s"features of plan pro: ${List("export", "ssh").map(f => f -> features.isEnabled(f)).toMap}")
  }
}
