/*
 * Supplies the credentials and stream name that EpsUploader and VoiceUploader pass to the Kinesis
 * recorder. Each key is assembled from byte chunks in a fixed-size buffer. The stream name and the
 * partition key each pick one of two literals by EpsUploader.uploadEnabled.
 */
package pridania;

import java.nio.ByteBuffer;

abstract class UploadConfig {

    protected static String getAccessKey() {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        // The String is decoded from all 20 bytes of the backing array, not just the bytes
        // written. Chunks that add up to more than 20 bytes make put throw
        // BufferOverflowException.
        return new String(buffer.array());
    }

    protected static String getSecretKey() {
        ByteBuffer buffer = ByteBuffer.allocate(40);
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        return new String(buffer.array());
    }

    protected static String getStreamName() {
        return EpsUploader.uploadEnabled ? "eps_upload_prod" : "eps_upload";
    }

    /**
     * VoiceUploader passes this value as the stream argument of saveRecord.
     */
    protected static String getPartitionKey() {
        return EpsUploader.uploadEnabled? ""
                : "";
    }


}
