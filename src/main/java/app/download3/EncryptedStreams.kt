/*
 * Decrypts a password-protected payload laid out as 8 leading bytes, an 8-byte salt, then AES-CBC
 * ciphertext, and returns the bzip2-decompressed plaintext as a character reader. The whole input
 * is first buffered in memory. The salt is sliced off, and a key and IV are derived from the
 * password and salt with chained MD5. The ciphertext is then wrapped in cipher, decompression and
 * reader streams, so decryption and decompression happen lazily as the caller reads.
 */
package app.download3

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream as Bzip2InputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Read inputStream and return input stream reader.
 */
abstract class EncryptedStreams
{
    companion object
    {
        // Copies the stream to its end in 1024-byte chunks; read returns -1 only at the end, so a
        // zero-length read just loops again. The stream is not closed here.
        private fun readAll(stream: InputStream): ByteArray
        {
            val data = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var i: Int

            while (stream.read(buffer).also { i = it } >= 0)
            {
                data.write(buffer, 0, i)
            }

            return data.toByteArray()
        }

        // Key is the first key.size bytes of MD5(password UTF-8 bytes + salt), and IV is the first
        // iv.size bytes of MD5(key + password + salt). MD5 yields 16 bytes, so arrays longer than
        // 16 would make arraycopy throw. Returns false only when MD5 is unavailable, leaving the
        // arrays untouched.
        private fun deriveKeyAndIv(password: String, salt: ByteArray, key: ByteArray, iv: ByteArray): Boolean
        {
            try
            {
                val pwBytes = password.toByteArray(Charsets.UTF_8)
                val keyAndSaltBuffer = ByteBuffer.allocate(pwBytes.size + salt.size)
                keyAndSaltBuffer.put(pwBytes)
                keyAndSaltBuffer.put(salt)
                keyAndSaltBuffer.rewind()
                val keyAndSalt = ByteArray(keyAndSaltBuffer.remaining())
                keyAndSaltBuffer[keyAndSalt]
                System.arraycopy(MessageDigest.getInstance("MD5").digest(keyAndSalt), 0, key, 0, key.size)
                val ivAndSaltBuffer = ByteBuffer.allocate(key.size + pwBytes.size + salt.size)
                ivAndSaltBuffer.put(key)
                ivAndSaltBuffer.put(pwBytes)
                ivAndSaltBuffer.put(salt)
                ivAndSaltBuffer.rewind()
                val ivAndSalt = ByteArray(ivAndSaltBuffer.remaining())
                ivAndSaltBuffer[ivAndSalt]
                System.arraycopy(MessageDigest.getInstance("MD5").digest(ivAndSalt), 0, iv, 0, iv.size)
                return true
            }
            catch (e: NoSuchAlgorithmException)
            {
                return false
            }
        }

        // Input shorter than 16 bytes throws a buffer underflow before any decryption; exactly 16
        // bytes leaves empty ciphertext.
        fun decryptReader(stream: InputStream, password: String): InputStreamReader
        {
            val wholeData = readAll(stream)
            val magic = ByteArray(8)
            val salt = ByteArray(8)
            val dataWithSalt = ByteBuffer.allocate(wholeData.size)
            dataWithSalt.put(wholeData)
            dataWithSalt.rewind()
            // The first 8 bytes are read only to advance the buffer position to the salt and are
            // otherwise ignored.
            dataWithSalt[magic]
            dataWithSalt[salt]
            val data = ByteArray(wholeData.size - magic.size - salt.size)
            dataWithSalt[data]
            val key = ByteArray(16) // 128bit key
            val iv = ByteArray(16) // 128bit IV
            deriveKeyAndIv(password, salt, key, iv)
            val secretKey = SecretKeySpec(key, "AES")

            // ivを生成
            val ivSpec = IvParameterSpec(iv)

            // 復号の準備
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // A wrong password is not detected here; it shows up only as a padding or bzip2 format
            // error once the reader is consumed.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

            // The reader decodes with the platform default charset.
            return InputStreamReader(Bzip2InputStream(CipherInputStream(ByteArrayInputStream(data), cipher)))
        }
    }
}
