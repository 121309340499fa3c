// Stand-in for the maker's library io.alrelin.clustersconfig: random bytes and password-based
// encryption (a PBKDF2 key from the password and a salt, AES-GCM) on the JDK's javax.crypto.
package io.alrelin.clustersconfig.impl.crypto

import io.alrelin.primitives.types.Password
import zio.{Has, Task, UIO, ULayer, ZLayer}

import java.security.SecureRandom
import javax.crypto.spec.{GCMParameterSpec, PBEKeySpec, SecretKeySpec}
import javax.crypto.{Cipher, SecretKeyFactory}

trait EntropySourceService {
  def nextBytes(count: Int): UIO[Array[Byte]]
}

object EntropySourceServiceLive {
  val layer: ULayer[Has[EntropySourceService]] = ZLayer.succeed(new EntropySourceService {
    private val random                          = new SecureRandom()
    def nextBytes(count: Int): UIO[Array[Byte]] = UIO { val bytes = new Array[Byte](count); random.nextBytes(bytes); bytes }
  })
}

trait CryptoService {
  def encrypt(data: Array[Byte], password: Password, salt: Array[Byte], iv: Array[Byte]): Task[Array[Byte]]
  /** Fails when the password is wrong or the data was altered: the GCM tag does not match. */
  def decrypt(data: Array[Byte], password: Password, salt: Array[Byte], iv: Array[Byte]): Task[Array[Byte]]
}

object CryptoServiceLive {
  val layer: ULayer[Has[CryptoService]] = ZLayer.succeed(new CryptoService {
    private def cipher(mode: Int, password: Password, salt: Array[Byte], iv: Array[Byte]): Cipher = {
      val keySpec = new PBEKeySpec(password.value.toCharArray, salt, 65536, 256)
      val key     = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded
      val cipher  = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv))
      cipher
    }
    def encrypt(data: Array[Byte], password: Password, salt: Array[Byte], iv: Array[Byte]): Task[Array[Byte]] =
      Task(cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data))
    def decrypt(data: Array[Byte], password: Password, salt: Array[Byte], iv: Array[Byte]): Task[Array[Byte]] =
      Task(cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data))
  })
}
