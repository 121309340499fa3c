// Stand-in for the maker's library io.alrelin.primitives.types, which no registry serves: the validated
// primitive types that the project's code calls, each with the members it uses and a JSON codec that
// checks the same rules as `from`.
package io.alrelin.primitives

import io.circe.{Codec, Decoder, Encoder}

import java.net.URI
import java.util.regex.Pattern
import scala.util.Try

package object types {
  private[primitives] def stringCodec[A](from: String => Either[String, A])(value: A => String): Codec[A] =
    Codec.from(Decoder.decodeString.emap(from), Encoder.encodeString.contramap(value))

  private[primitives] def nonEmpty[A](name: String, value: String)(make: String => A): Either[String, A] =
    Either.cond(value.nonEmpty, make(value), s"$name must not be empty")
}

package types {

  final case class Color private (red: Int, green: Int, blue: Int, alpha: Int)
  object Color {
    private val hex = "0x([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})".r

    /** Reads "0xRRGGBBAA". */
    def fromHexString(value: String): Either[String, Color] = value match {
      case hex(r, g, b, a) => Right(Color(Integer.parseInt(r, 16), Integer.parseInt(g, 16), Integer.parseInt(b, 16), Integer.parseInt(a, 16)))
      case _               => Left(s"color should be '0xRRGGBBAA', '$value' found")
    }
    implicit val codec: Codec[Color] =
      stringCodec(fromHexString)(c => f"0x${c.red}%02x${c.green}%02x${c.blue}%02x${c.alpha}%02x")
  }

  final case class Password private (value: String) {
    override def toString: String = "Password(***)"
  }
  object Password {
    def from(value: String): Either[String, Password] = nonEmpty("password", value)(new Password(_))
    implicit val codec: Codec[Password]               = stringCodec(from)(_.value)
  }

  final case class Port private (value: Int)
  object Port {
    def from(value: Int): Either[String, Port] =
      Either.cond(value >= 1 && value <= 65535, new Port(value), s"port should be between 1 and 65535, $value found")
    implicit val codec: Codec[Port] =
      Codec.from(Decoder.decodeInt.emap(from), Encoder.encodeInt.contramap(_.value))
  }

  final case class Regex private (value: String)
  object Regex {
    def from(value: String): Either[String, Regex] =
      Try(Pattern.compile(value)).toEither.left.map(e => s"invalid regex '$value': ${e.getMessage}").map(_ => new Regex(value))
    implicit val codec: Codec[Regex] = stringCodec(from)(_.value)
  }

  final case class Secret[A] private (value: A) {
    override def toString: String = "Secret(***)"
  }
  object Secret {
    def wrap[A](value: A): Secret[A] = new Secret(value)
    implicit def codec[A: Encoder: Decoder]: Codec[Secret[A]] =
      Codec.from(Decoder[A].map(wrap), Encoder[A].contramap(_.value))
  }

  final case class Url private (value: URI)
  object Url {
    def from(value: String): Either[String, Url] =
      Try(new URI(value)).toEither.left
        .map(e => s"invalid url '$value': ${e.getMessage}")
        .filterOrElse(_.isAbsolute, s"url should be absolute with a scheme, '$value' found")
        .map(new Url(_))
    implicit val codec: Codec[Url] = stringCodec(from)(_.value.toString)
  }

  final case class Username private (value: String)
  object Username {
    def from(value: String): Either[String, Username] = nonEmpty("username", value)(new Username(_))
    implicit val codec: Codec[Username]               = stringCodec(from)(_.value)
  }
}
