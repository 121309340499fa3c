/*
 * Checks the ZIOToJApi conversions. An effect's japi gives an OpaqueCancellableFuture with its
 * value, or its typed failure as Left, and effects needing the clock run too. A ZStream's japi is
 * a Reactive Streams publisher that delivers its items in order, then completes.
 */
package io.alrelin.common.scala

import io.alrelin.common.scala.ZIOToJApi._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.reactivestreams.{Subscriber, Subscription}
import zio.stream.ZStream
import zio.{IO, UIO}

import java.util.concurrent.{CompletableFuture, ConcurrentLinkedQueue}
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

class ZIOToJApiTest {
  private def await[A](future: OpaqueCancellableFuture[A]): A = Await.result(future.value, 10.seconds)

  @Test def japiGivesTheValueOrTheErrorAsLeft(): Unit = {
    assertEquals(1, await(UIO(1).japi))
    assertEquals(Left("boom"), await(IO.fail("boom").japi))
    assertEquals(true, await(zio.clock.nanoTime.map(_ > 0).japi))
  }

  @Test def aStreamIsAPublisherOfItsItemsInOrder(): Unit = {
    val items = new ConcurrentLinkedQueue[Int]
    val done  = new CompletableFuture[Unit]
    ZStream(1, 2, 3).japi.subscribe(new Subscriber[Int] {
      // Requesting Long.MaxValue asks for every item at once, so demand never holds the publisher
      // back.
      def onSubscribe(s: Subscription): Unit = s.request(Long.MaxValue)
      def onNext(item: Int): Unit            = items.add(item)
      def onError(t: Throwable): Unit        = done.completeExceptionally(t)
      def onComplete(): Unit                 = done.complete(())
    })
    // Blocks until onComplete, or throws if onError was called, so the queue holds every item
    // before the comparison.
    done.get()
    assertEquals(List(1, 2, 3), items.asScala.toList)
  }
}
