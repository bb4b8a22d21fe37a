/*
 * Supplies the credentials and URL parts used to sign and send a visit request. Each credential is
 * built by putting byte chunks into a ByteBuffer of fixed capacity and decoding its whole backing
 * array with the platform charset, unwritten positions included. Host and path are chosen from
 * RuntimeFlags.stagingMode on every call, so changing the flag affects the next request.
 */
package app.visit2;

import java.nio.ByteBuffer;

abstract class ApiEndpoints {

  protected static String accessKeyId() {
    // Chunks totalling more than the 20-byte capacity would throw BufferOverflowException.
    ByteBuffer buffer = ByteBuffer.allocate(20);
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    return new String(buffer.array());
  }

  protected static String apiKey() {
    ByteBuffer buffer = ByteBuffer.allocate(40);
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    return new String(buffer.array());
  }

  protected static String endpointUrl() {
    return "https://" + apiHost() + visitPath();
  }

  protected static String visitPath() {
    return RuntimeFlags.stagingMode ? "/eps/getvisit" : "/prod/getvisit";
  }

  protected static String apiHost() {
    return RuntimeFlags.stagingMode ? "" : "visit-api.example";
  }

  protected static String secretSeed() {
    ByteBuffer buffer = ByteBuffer.allocate(40);
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    buffer.put(new byte[] {});
    return new String(buffer.array());
  }
}
