package io.alrelin.common.scala.features

import io.alrelin.common.scala.OpaqueCancellableFuture
import io.alrelin.common.scala.features.japi.FeatureServiceJapi
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import standins.FeaturesServerStandIn

import java.net.http.HttpClient
import java.nio.file.Files.{createTempFile, writeString}
import scala.concurrent.Await
import scala.concurrent.duration._

class FeatureServiceJapiTest {
  private val data   = """{"plans":{"pro":["export","ssh"]},"topics":{"r1":{"dG9waWM":["masking"]}}}"""
  /**
   * Port 0 lets the system choose a free port. The real port is read back from getAddress below.
   */
  private val server = FeaturesServerStandIn.start(0, writeString(createTempFile("features", ".json"), data))
  private val japi   = new FeatureServiceJapi(HttpClient.newHttpClient())
  // Set in the constructor, so each test instance points the property at its own server before
  // sending any request.
  System.setProperty("features.url", s"http://localhost:${server.getAddress.getPort}")

  /**
   * JUnit builds a new instance for each test, so each test starts its own server and stops it
   * here.
   */
  @AfterEach def stop(): Unit = server.stop(0)

  private def await[A](future: OpaqueCancellableFuture[A]): A = Await.result(future.value, 30.seconds)

  @Test def featureManagerEnablesThePlansFeaturesWithAValidSubscription(): Unit = {
    val pro = await(japi.featureManager(Some("token"), validSubscription = true, None, "pro"))
    // masking appears only as a topic feature, not in plan pro, so it is off.
    assertEquals(List(true, true, false), List("export", "ssh", "masking").map(pro.isEnabled))
    // An invalid subscription and a missing token both skip the request, so nothing is enabled.
    assertFalse(await(japi.featureManager(Some("token"), validSubscription = false, None, "pro")).isEnabled("export"))
    assertFalse(await(japi.featureManager(None, validSubscription = true, None, "pro")).isEnabled("export"))
  }

  @Test def cachingFeatureManagerFallsBackToItsCachedData(): Unit = {
    val fresh = await(japi.cachingFeatureManager(Some("token"), validSubscription = true, Some("r1"), None, "pro"))
    // cachedData is the raw body the server answered with. Its features field is what was decoded.
    assertEquals(Some("""{"features":["export","ssh"]}"""), fresh.cachedData)
    server.stop(0)
    // With the server stopped, the request fails and only the cached body's features, here just
    // ssh, decide.
    val cached = await(japi.cachingFeatureManager(Some("token"), validSubscription = true, None, Some("""{"features":["ssh"]}"""), "pro"))
    assertEquals(List(false, true), List("export", "ssh").map(cached.isEnabled))
    // With no server and no cache, the fallback is the manager with nothing enabled.
    assertFalse(await(japi.cachingFeatureManager(Some("token"), validSubscription = true, None, None, "pro")).isEnabled("ssh"))
  }

  @Test def topicFeaturesAnswerThroughEncodedNamesElseAsTheCluster(): Unit = {
    val cluster = await(japi.featureManager(Some("token"), validSubscription = true, None, "pro"))
    val topics = await(
      japi.cachingTopicFeatureManager(cluster, Some("token"), validSubscription = true, Some("r1"), None, Map("dG9waWM" -> "topic"))
    )
    // The mapping renames the encoded key to "topic", whose own set answers. export is off because
    // the topic's entry overrides plan pro.
    assertEquals(List(true, false), List("masking", "export").map(topics.isEnabled("topic", _)))
    // "other" has no entry, so the cluster manager answers: export comes from plan pro, and
    // masking is off.
    assertEquals(List(false, true), List("masking", "export").map(topics.isEnabled("other", _)))
  }
}
