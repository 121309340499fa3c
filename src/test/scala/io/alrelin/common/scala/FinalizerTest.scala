/*
 * Checks that a Finalizer runs its function only once across concurrent and repeated doFinalize
 * calls, and that andThen still runs the second finalizer when the first throws, without the
 * exception escaping.
 */
package io.alrelin.common.scala

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.concurrent.atomic.AtomicInteger

class FinalizerTest {
  @Test def runsItsFunctionOnceFromAnyNumberOfCallsAndThreads(): Unit = {
    val count     = new AtomicInteger
    val finalizer = Finalizer(() => count.incrementAndGet())
    val threads   = List.fill(2)(new Thread(() => finalizer.doFinalize()))
    threads.foreach(_.start())
    threads.foreach(_.join())
    finalizer.doFinalize()
    assertEquals(1, count.get)
  }

  @Test def andThenRunsBothAndAThrowingFunctionIsNotThrown(): Unit = {
    val count = new AtomicInteger
    // count reaching 1 shows the second finalizer ran even though the first threw.
    Finalizer(() => throw new IllegalStateException("boom")).andThen(Finalizer(() => count.incrementAndGet())).doFinalize()
    assertEquals(1, count.get)
  }
}
