package io.alrelin.common.scala.config

import io.alrelin.clustersconfig.api.models.ClusterDefinition
import io.alrelin.common.scala.OpaqueCancellableFuture
import io.alrelin.common.scala.config.japi.ExternalConfigurationServiceJapi
import org.apache.commons.codec.digest.DigestUtils
import org.http4s.jdkhttpclient.JdkHttpClient
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standins.GithubApiStandIn
import zio.interop.catz._
import zio.{Runtime, Task, ZEnv, ZManaged}

import java.net.http.HttpClient
import java.nio.file.Files.{createDirectories, createTempDirectory, readAllBytes, readString, write, writeString}
import java.nio.file.Path
import scala.concurrent.Await
import scala.concurrent.duration._

class ExternalConfigurationServiceJapiTest {
  private val japi     = new ExternalConfigurationServiceJapi(HttpClient.newHttpClient())
  private val folder   = createTempDirectory("clusters")
  private val password = "s3cret"
  private val store    = write(folder.resolve("ks.jks"), Array[Byte](1, 2, 3))
  private val clusters = List(ClusterDefinitionBuilderTest.fullCluster(store.toString).fold(fail(_), identity))
  private val exported = folder.resolve("clusters.enc")

  private def await[A](future: OpaqueCancellableFuture[A]): A = Await.result(future.value, 30.seconds)

  private def stores(cluster: ClusterDefinition) =
    cluster.kafkaConnects.configs.flatMap(_.keyStore) ++ cluster.ksqlDbServers.configs.flatMap(_.trustStore) ++
      cluster.metrics.flatMap(_.method).toList.flatMap { case jmx: ClusterDefinition.MetricsMethod.Jmx => jmx.keyStore ++ jmx.trustStore }

  private def exportClusters(): String = {
    assertEquals(Right(()), await(japi.exportClusterDefinition(exported, password, clusters)))
    readString(exported)
  }

  @Test def exportWritesAnEncryptedFile(): Unit = {
    val raw = exportClusters()
    assertEquals(Right(true), await(japi.requirePassword(raw)))
    assertEquals(Left(UnsupportedFormat("Unsupported configuration.")), await(japi.requirePassword("no configuration")))
    val unreadableStore = ClusterDefinitionBuilderTest.fullCluster(folder.resolve("missing.jks").toString).toSeq.toList
    assertTrue(await(japi.exportClusterDefinition(exported, password, unreadableStore)).left.exists(_.isInstanceOf[UnsupportedFormat]))
    assertEquals(raw, readString(exported))
  }

  @Test def importWritesEachStoreUnderItsFolder(): Unit = {
    val raw      = exportClusters()
    val imported = folder.resolve("imported")
    val first    = await(japi.importClusterDefinition(imported, raw, Some(password))).fold(e => fail(e.toString), identity)
    assertEquals(clusters.map(_.name), first.map(_.name))
    // The four stores share one file name, so each takes the next free suffix.
    def paths(clusters: List[ClusterDefinition]) = clusters.flatMap(stores).map(store => Path.of(store.path.value)).sorted
    assertEquals((1 to 4).map(i => imported.resolve(s"ks.jks-$i").toAbsolutePath).toList, paths(first))
    assertEquals(List(1, 2, 3), readAllBytes(paths(first).head).toList)
    val second = await(japi.importClusterDefinition(imported, raw, Some(password))).fold(e => fail(e.toString), identity)
    assertEquals((5 to 8).map(i => imported.resolve(s"ks.jks-$i").toAbsolutePath).toList, paths(second))
    assertEquals(Left(RequiresPassword), await(japi.importClusterDefinition(imported, raw, None)))
    assertEquals(Left(ConfigurationCorrupted), await(japi.importClusterDefinition(imported, raw, Some("wrong"))))
    assertTrue(await(japi.importClusterDefinition(imported, "{}", None)).left.exists(_.isInstanceOf[SerializationError]))
  }

  @Test def refreshOfALocalFileSkipsAnUnchangedSha(): Unit = {
    val sha  = DigestUtils.sha1Hex(exportClusters())
    val file = LocalFile(exported.toString, None, Some(password))
    val refreshed = await(japi.refreshClusterDefinition(file))
    assertEquals(Right(Some(file.copy(knownSha = Some(sha)) -> clusters.map(_.name))), refreshed.map(_.map { case (c, d) => c -> d.map(_.name) }))
    assertEquals(Right(None), await(japi.refreshClusterDefinition(file.copy(knownSha = Some(sha)))))
    val changed = file.copy(knownSha = Some(DigestUtils.sha1Hex(exportClusters())))
    assertEquals(Right(Some(changed)), await(japi.refreshClusterDefinition(file.copy(knownSha = Some(sha)))).map(_.map(_._1)))
    assertTrue(await(japi.refreshClusterDefinition(LocalFile(folder.resolve("none").toString, None, None))).left.exists(_.isInstanceOf[NoConfigurationFound]))
  }

  @Test def refreshFromGithub(): Unit = {
    val bytes = exportClusters().getBytes
    writeString(createDirectories(folder.resolve("dir")).resolve("a.json"), """{"a":1}""")
    writeString(folder.resolve("dir/b.json"), """["b"]""")
    val server = GithubApiStandIn.start(0, folder)
    System.setProperty("github.api.url", s"http://localhost:${server.getAddress.getPort}")
    try {
      val github = Github(Some("token"), "owner", "repo", "clusters.enc", None, None, Some(password))
      val sha    = DigestUtils.sha1Hex(s"blob ${bytes.length}\u0000".getBytes ++ bytes)
      val refreshed = await(japi.refreshClusterDefinition(github)).map(_.map { case (c, d) => c -> d.map(_.name) })
      assertEquals(Right(Some(github.copy(knownSha = Some(sha)) -> clusters.map(_.name))), refreshed)
      assertEquals(Right(None), await(japi.refreshClusterDefinition(github.copy(knownSha = Some(sha)))))
      assertEquals(Left(ConfigurationIsNotFile("dir")), await(japi.refreshClusterDefinition(github.copy(path = "dir"))))
      assertTrue(await(japi.refreshClusterDefinition(github.copy(path = "none"))).left.exists(_.isInstanceOf[UnexpectedError]))

      val layer = ZManaged.runtime[ZEnv].flatMap(implicit r => JdkHttpClient[Task](HttpClient.newHttpClient()).toManagedZIO).toLayer >>>
        ExternalConfigurationServiceLive.layer
      def refresh(path: String) = Runtime.default.unsafeRun(
        ExternalConfigurationService.refresh[Map[String, Int]](github.copy(path = path)).provideCustomLayer(layer).either
      )
      assertEquals(Right(Map("a" -> 1)), refresh("dir/a.json").map(_.get._2))
      assertTrue(refresh("dir/b.json").left.exists(_.isInstanceOf[SerializationError]))
    } finally server.stop(0)
  }
}
