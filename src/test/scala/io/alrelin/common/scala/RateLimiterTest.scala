/*
 * Checks that RateLimiter, as a ZIO effect and as a Future wrapper, holds back work beyond the
 * permits given to make. Whatever runs past the limit must start at least a second after the call.
 */
package io.alrelin.common.scala

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import zio.{Runtime, ZIO}

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import scala.concurrent.Await
import scala.concurrent.duration._

class RateLimiterTest {
  @Test def theEffectPastTheLimitStartsNoSoonerThanASecondAfterTheFirst(): Unit = {
    val (calledAt, starts) = Runtime.default.unsafeRun(for {
      limiter  <- RateLimiter.make(2)
      calledAt <- zio.clock.nanoTime
      // With a limit of two, three parallel effects record their start times. The third has to
      // wait for a permit, so the latest start lies at least one second after calledAt.
      starts   <- ZIO.foreachPar(List(1, 2, 3))(_ => limiter.rateLimit(zio.clock.nanoTime))
    } yield calledAt -> starts)
    assertTrue(starts.max - calledAt >= 1.second.toNanos)
  }

  @Test def futureRateLimiterCreatesTheStageOnlyOnceAPermitIsHeld(): Unit = {
    val limiter   = RateLimiter.makeFuture(1)
    val createdAt = new AtomicLong
    // accumulateAndGet with math.max keeps the latest creation time, whichever stage is created
    // last.
    def stage(value: String) = { createdAt.accumulateAndGet(System.nanoTime, math.max); CompletableFuture.completedFuture(value) }
    val calledAt = System.nanoTime
    val futures  = List(limiter.rateLimit(stage("a")), limiter.rateLimit(stage("b")))
    assertEquals(List("a", "b"), futures.map(Await.result(_, 10.seconds)))
    // The second permit is free only a second after the first was taken.
    assertTrue(createdAt.get - calledAt >= 1.second.toNanos)
  }
}
