// Stand-in for sttp's ZIO 1 HttpClient backend, which no registry serves: each request goes to sttp
// core's HttpClientSyncBackend over the same java.net.http.HttpClient, on ZIO's blocking pool.
package sttp.client3.httpclient.zio

import sttp.capabilities.Effect
import sttp.client3.{HttpClientSyncBackend, Request, Response, SttpBackend}
import sttp.monad.MonadError
import zio.blocking.Blocking
import zio.{Task, ZIO}

import java.net.http.HttpClient

/**
 * Unlike sttp's asynchronous ZIO backend with stream and web socket support, this stub blocks a
 * pool thread per request and supports neither.
 */
object HttpClientZioBackend {
  def usingClient(client: HttpClient): SttpBackend[Task, Any] = new SttpBackend[Task, Any] {
    private val sync = HttpClientSyncBackend.usingClient(client)

    def send[T, R >: Any with Effect[Task]](request: Request[T, R]): Task[Response[T]] =
      Blocking.Service.live.effectBlockingInterrupt(sync.send(request.asInstanceOf[Request[T, Any]]))

    def close(): Task[Unit] = Task(sync.close())

    def responseMonad: MonadError[Task] = TaskMonad
  }

  private object TaskMonad extends MonadError[Task] {
    def unit[T](t: T): Task[T]                                 = ZIO.succeed(t)
    def map[T, T2](fa: Task[T])(f: T => T2): Task[T2]          = fa.map(f)
    def flatMap[T, T2](fa: Task[T])(f: T => Task[T2]): Task[T2] = fa.flatMap(f)
    def error[T](t: Throwable): Task[T]                        = ZIO.fail(t)
    protected def handleWrappedError[T](rt: Task[T])(h: PartialFunction[Throwable, Task[T]]): Task[T] =
      rt.catchSome(h)
    def ensure[T](f: Task[T], e: => Task[Unit]): Task[T] = f.ensuring(e.ignore)
  }
}
