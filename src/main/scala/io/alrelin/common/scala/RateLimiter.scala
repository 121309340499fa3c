package io.alrelin.common.scala

import zio.{CancelableFuture, Runtime, Semaphore, ZIO}

import java.util.concurrent.CompletionStage

/**
 * A rate limiter allowing to ensure no more than [[perSecond]] calls to [[rateLimit]] are made
 * Calling rateLimit will either start the effect immediately or block it until it can start within the next second
 * @param perSecond the maximum number of calls that will be let through each second
 */
object RateLimiter {
  def make(perSecond: Int): ZIO[Any, Nothing, RateLimiter] = Semaphore
    .make(permits = perSecond)
    .map(semaphore => new RateLimiter(semaphore))

  def makeFuture(perSecond: Int): FutureRateLimiter = new FutureRateLimiter(perSecond)
}

class RateLimiter private (semaphore: Semaphore) {

  import zio.duration._

  /**
   * Either start effect immediately or block it until it can start within the next second
   */
  def rateLimit[R, E, A](effect: => ZIO[R, E, A]): ZIO[R with zio.clock.Clock, E, A] = semaphore.withPermit {
    // The effect runs on a forked fiber, so the permit is held until both it and a one-second
    // sleep finish. At most perSecond effects can start in any second.
    for {
      fiber <- effect.fork
      _     <- ZIO.sleep(1.second)
      value <- fiber.join
    } yield value
  }
}

/**
 * Future friendly variant of RateLimiter
 */
class FutureRateLimiter(perSecond: Int) {
  private val runtime     = Runtime.default
  private val rateLimiter = runtime.unsafeRun(RateLimiter.make(perSecond))

  /**
   * @see [[RateLimiter.rateLimit]]
   */
  def rateLimit[T](effect: => CompletionStage[T]): CancelableFuture[T] = runtime.unsafeRunToFuture {
    rateLimiter.rateLimit {
      // effect is by-name, so the CompletionStage is only created after a permit is obtained.
      ZIO.fromCompletionStage(effect)
    }
  }
}
