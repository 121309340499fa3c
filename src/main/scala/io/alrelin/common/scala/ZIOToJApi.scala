package io.alrelin.common.scala

import org.reactivestreams.Publisher
import zio.interop.reactivestreams._
import zio.stream.ZStream
import zio.{Runtime, ZIO}

/**
 * A Cancellable future for the Java API
 */
final case class OpaqueCancellableFuture[A](value: zio.CancelableFuture[A])
object ZIOToJApi {
  /**
   * Transform a scala CancellableFuture into a Java API
   */
  implicit final class RichCancellableFuture[A](private val f: zio.CancelableFuture[A]) extends AnyVal {
    def opaque: OpaqueCancellableFuture[A] = OpaqueCancellableFuture(f)
  }

  val runtime: Runtime[zio.ZEnv] = Runtime.default

  /**
   * Transform a scala UIO into an OpaqueCancellableFuture for the Java world
   */
  implicit final class RichUIO[A](private val io: zio.UIO[A]) extends AnyVal {
    /**
     * Starts running the effect at once; cancelling the future interrupts it.
     */
    def japi: OpaqueCancellableFuture[A] = runtime.unsafeRunToFuture(io).opaque
  }

  /**
   * Transform a scala IO into an OpaqueCancellableFuture of its Either for the Java world
   */
  implicit final class RichIO[E, A](private val io: zio.IO[E, A]) extends AnyVal {
    /**
     * Typed errors are folded into Either, so the future fails only on defects or interruption.
     */
    def japi: OpaqueCancellableFuture[Either[E, A]] = io.either.japi
  }

  /**
   * Transform a scala ZIO into an OpaqueCancellableFuture of its Either for the Java world,
   * providing the live ZEnv
   */
  implicit final class RichZIO[-R >: zio.ZEnv, E, A](private val io: ZIO[R, E, A]) extends AnyVal {
    /**
     * The lower bound keeps R no narrower than ZEnv, so the live ZEnv always satisfies it. A new
     * live layer is built on every call.
     */
    def japi: OpaqueCancellableFuture[Either[E, A]] = io.provideLayer(zio.ZEnv.live).japi
  }

  /**
   * Transform a scala URIO into an OpaqueCancellableFuture for the Java world,
   * providing the live ZEnv
   */
  implicit final class RichURIO[-R >: zio.ZEnv, A](private val io: zio.URIO[R, A]) extends AnyVal {
    def japi: OpaqueCancellableFuture[A] = io.provideLayer(zio.ZEnv.live).japi
  }

  /**
   * Transform a scala Stream into a publisher for the Java world
   *
   * @return
   *   publisher for the Java world
   */
  implicit final class RichStream[E <: Throwable, A](private val stream: ZStream[Any, E, A]) extends AnyVal {
    /**
     * unsafeRunTask blocks the calling thread while the publisher is built and throws if that
     * fails; the stream itself runs only per subscription.
     */
    def japi: Publisher[A] = runtime.unsafeRunTask(stream.toPublisher)
  }

  /**
   * Transform a scala Stream into a publisher for the Java world,
   * providing the live ZEnv
   *
   * @return
   *   publisher for the Java world
   */
  implicit final class RichStreamR[-R >: zio.ZEnv, E <: Throwable, A](private val stream: ZStream[R, E, A]) extends AnyVal {
    def japi: Publisher[A] = runtime.unsafeRunTask(stream.provideLayer(zio.ZEnv.live).toPublisher)
  }
}
