package io.alrelin.common.scala

import org.slf4j.{Logger, LoggerFactory}

import scala.util.control.NonFatal

object Finalizer {
  /**
   * Already finalized, so calling doFinalize on it does nothing.
   */
  val noOp: Finalizer = {
    val f = apply { () => }
    f.doFinalize()
    f
  }

  def apply(finalizer: () => Unit): Finalizer = new Finalizer(finalizer)

  def kotlin(finalizer: () => Any): Finalizer = apply(() => finalizer.apply())

}

final class Finalizer private (@volatile private[this] var finalizer: () => Unit) {
  private[this] lazy val logger: Logger = LoggerFactory.getLogger(this.getClass)

  def doFinalize(): Unit = {
    // No synchronization needed: this is just a shortcut if doFinalize()
    // is called several times, but finalizer handles being called several times
    if (this.finalizer != null) {
      Option({
        // Swap under the lock so only one caller gets the function; concurrent or later callers
        // see null and run nothing.
        this.synchronized { val old = finalizer; finalizer = null; old }
      }).foreach(finalizer =>
        try { finalizer.apply() }
        catch { case NonFatal(e) => logger.warn("Finalizer failed", e) }
      )
    }
  }

  def andThen(that: Finalizer): Finalizer = new Finalizer(() => {
    this.doFinalize()
    that.doFinalize()
  })
}
