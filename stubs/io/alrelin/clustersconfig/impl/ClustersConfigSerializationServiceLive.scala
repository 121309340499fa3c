// Stand-in for the maker's library io.alrelin.clustersconfig: the configuration as JSON through circe,
// with every store file's content embedded and its path cut to the file's name, encrypted with the
// password into a JSON envelope {"salt","iv","data"} of base64 strings.
package io.alrelin.clustersconfig.impl

import io.alrelin.clustersconfig.api.ClustersConfigSerializationService
import io.alrelin.clustersconfig.api.ClustersConfigSerializationService.Error._
import io.alrelin.clustersconfig.api.ClustersConfigSerializationService.{Error, SerializedConfiguration}
import io.alrelin.clustersconfig.api.models.ClusterDefinition
import io.alrelin.clustersconfig.api.models.ClusterDefinition.{KafkaConnect, KsqlDb, MetricsMethod, StoreFileContent}
import io.alrelin.clustersconfig.impl.crypto.{CryptoService, EntropySourceService}
import io.alrelin.clustersconfig.{ClustersConfig, Path}
import io.alrelin.primitives.types.Password
import io.circe.generic.auto._
import io.circe.generic.semiauto.deriveCodec
import io.circe.parser.parse
import io.circe.refined._
import io.circe.syntax._
import io.circe.{Codec, Decoder, Encoder, Json}
import zio.{Chunk, Has, IO, URLayer, ZLayer}

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Paths
import java.util.Base64
import scala.util.Try

final class ClustersConfigSerializationServiceLive(
    entropy: EntropySourceService,
    crypto: CryptoService,
    files: FileStoreRepository
) extends ClustersConfigSerializationService {
  import ClustersConfigSerializationServiceLive._

  def requiresPassword(serialized: SerializedConfiguration): IO[Error, Boolean] =
    parseJson(serialized).flatMap { json =>
      if (json.as[Envelope].isRight) IO.succeed(true)
      else if (json.as[ClustersConfig].isRight) IO.succeed(false)
      else IO.fail(UnsupportedFormat("neither an encrypted nor a plain clusters configuration"))
    }

  def read(serialized: SerializedConfiguration, password: Option[Password]): IO[Error, ClustersConfig] =
    for {
      json  <- parseJson(serialized)
      plain <- json.as[Envelope].fold(_ => IO.succeed(json), decrypt(_, password))
      config <- IO.fromEither(plain.as[ClustersConfig]).mapError(e => SerializationError(e.getMessage))
    } yield config

  private def decrypt(envelope: Envelope, password: Option[Password]): IO[Error, Json] =
    for {
      pwd   <- IO.fromOption(password).orElseFail(RequiresPassword)
      bytes <- crypto.decrypt(envelope.data.toArray, pwd, envelope.salt.toArray, envelope.iv.toArray).orElseFail(CompromiseContent)
      json  <- IO.fromEither(parse(new String(bytes, UTF_8))).orElseFail(CompromiseContent)
    } yield json

  def write(config: ClustersConfig, password: Password): IO[SerializationError, SerializedConfiguration] =
    for {
      definitions <- IO.foreach(config.definitions)(mapStores(_)(embed))
      salt        <- entropy.nextBytes(16)
      iv          <- entropy.nextBytes(12)
      data        <- crypto
                       .encrypt(ClustersConfig(definitions).asJson.noSpaces.getBytes(UTF_8), password, salt, iv)
                       .mapError(e => SerializationError(e.getMessage))
    } yield SerializedConfiguration(Envelope(Chunk.fromArray(salt), Chunk.fromArray(iv), Chunk.fromArray(data)).asJson.noSpaces)

  private def embed(store: StoreFileContent): IO[SerializationError, StoreFileContent] =
    files
      .read(store.path)
      .mapBoth(
        e => SerializationError(s"Can't read store file ${store.path.value}: ${e.getMessage}"),
        content => store.copy(content = content, path = Path(Paths.get(store.path.value).getFileName.toString))
      )

  private def mapStores[E](definition: ClusterDefinition)(f: StoreFileContent => IO[E, StoreFileContent]): IO[E, ClusterDefinition] = {
    def stores(keyStore: Option[StoreFileContent], trustStore: Option[StoreFileContent]) =
      IO.foreach(keyStore)(f).zip(IO.foreach(trustStore)(f))
    for {
      ksql <- IO.foreach(definition.ksqlDbServers.configs)(k =>
                stores(k.keyStore, k.trustStore).map { case (ks, ts) => k.copy(keyStore = ks, trustStore = ts) }
              )
      connect <- IO.foreach(definition.kafkaConnects.configs)(k =>
                   stores(k.keyStore, k.trustStore).map { case (ks, ts) => k.copy(keyStore = ks, trustStore = ts) }
                 )
      metrics <- IO.foreach(definition.metrics) { m =>
                   IO.foreach(m.method) {
                     case jmx: MetricsMethod.Jmx =>
                       stores(jmx.keyStore, jmx.trustStore).map { case (ks, ts) => jmx.copy(keyStore = ks, trustStore = ts) }
                     case other => IO.succeed(other)
                   }.map(method => m.copy(method = method))
                 }
    } yield definition.copy(ksqlDbServers = KsqlDb.Configs(ksql), kafkaConnects = KafkaConnect.Configs(connect), metrics = metrics)
  }
}

object ClustersConfigSerializationServiceLive {
  val layer: URLayer[Has[EntropySourceService] with Has[CryptoService] with Has[FileStoreRepository], Has[
    ClustersConfigSerializationService
  ]] = ZLayer.fromServices[EntropySourceService, CryptoService, FileStoreRepository, ClustersConfigSerializationService](
    new ClustersConfigSerializationServiceLive(_, _, _)
  )

  private final case class Envelope(salt: Chunk[Byte], iv: Chunk[Byte], data: Chunk[Byte])

  private implicit val bytesCodec: Codec[Chunk[Byte]] = Codec.from(
    Decoder.decodeString.emapTry(s => Try(Chunk.fromArray(Base64.getDecoder.decode(s)))),
    Encoder.encodeString.contramap(bytes => Base64.getEncoder.encodeToString(bytes.toArray))
  )
  private implicit val envelopeCodec: Codec[Envelope]     = deriveCodec
  private implicit val configCodec: Codec[ClustersConfig] = deriveCodec

  private def parseJson(serialized: SerializedConfiguration): IO[Error, Json] =
    IO.fromEither(parse(serialized.configuration)).mapError(e => UnsupportedFormat(e.getMessage))
}
