// Stand-in for the maker's library io.alrelin.clustersconfig: reads a key or trust store file's bytes.
package io.alrelin.clustersconfig.impl

import io.alrelin.clustersconfig.Path
import zio.blocking.Blocking
import zio.{Chunk, Has, Task, URLayer, ZLayer}

import java.nio.file.Files

trait FileStoreRepository {
  def read(path: Path): Task[Chunk[Byte]]
}

object FileStoreRepository {
  val layer: URLayer[Blocking, Has[FileStoreRepository]] = ZLayer.fromService { (blocking: Blocking.Service) =>
    new FileStoreRepository {
      def read(path: Path): Task[Chunk[Byte]] =
        blocking.effectBlocking(Chunk.fromArray(Files.readAllBytes(java.nio.file.Path.of(path.value))))
    }
  }
}
