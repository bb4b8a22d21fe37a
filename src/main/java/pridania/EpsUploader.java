/*
 * Sends one JSON object as a single record to a Kinesis Firehose delivery stream. upload()
 * serializes the object, compresses it with Deflater at best compression, Base64-encodes it
 * without line wraps and appends a newline. It then saves and submits the record through a
 * KinesisFirehoseRecorder that queues in the app cache directory, using the credentials and stream
 * name from UploadConfig. The static uploadEnabled flag chooses that stream name.
 */
package pridania;

import android.content.Context;
import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.AbstractKinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.Deflater;

import org.json.JSONObject;

public class EpsUploader {

    Context context;

    /**
     * Static, so it is shared by all instances. UploadConfig.getStreamName reads it directly, so
     * setUploadEnabled on any instance changes the stream for every upload.
     */
    protected static boolean uploadEnabled = true;

    public EpsUploader(Context context){
        this.context = context;
    }

    /**
     *
     * @param uploadData :data to be compressed, Base64 encoded and uploaded
     * @return if everything goes well, return true, otherwise return false
     */
    public boolean upload(JSONObject uploadData){

        // A null object returns false before any recorder is created.
        if(uploadData == null){
            UploadLog.logError("EpsDataUpload","msg : input data is null");
            return false;
        }

        UploadLog.logDebug("EpsDataUpload",uploadData.toString());

        File directory = context.getCacheDir();
        Regions MY_REGION = Regions.US_EAST_1;
        // Declared outside the try so each catch block can discard the records it queued. It stays
        // null when compression or credential setup fails before the recorder is built.
        AbstractKinesisRecorder recorder = null;
        try {

            String compressedData = compressData(uploadData.toString());
            UploadLog.logDebug("EpsDataUpload",compressedData);


            BasicAWSCredentials credentials = new BasicAWSCredentials(UploadConfig.getAccessKey(),
                    UploadConfig.getSecretKey());
            AWSCredentialsProvider provider = new StaticCredentialsProvider(credentials);
            recorder = new KinesisFirehoseRecorder(directory, MY_REGION, provider);
            recorder.saveRecord(compressedData,UploadConfig.getStreamName());
            // Sends everything queued in the cache directory. An AmazonClientException raised here
            // goes to the first catch, which deletes the queued records.
            recorder.submitAllRecords();
            provider.refresh();

            return true;
        } catch (AmazonClientException e) {
            if (recorder != null) {
                recorder.deleteAllRecords();
            }

            UploadLog.logError("EpsDataUpload", "submitAll failed!");
            return false;
        }
        catch (Exception e2) {
            if (recorder != null) {
                recorder.deleteAllRecords();
            }

            UploadLog.logError("EpsDataUpload", "msg : " + e2.getClass().getName());
            return false;
        }
        catch (Error e3) {

            if (recorder != null) {
                recorder.deleteAllRecords();
            }

            UploadLog.logError("EpsDataUpload", "msg : " + e3.getClass().getName());
            return false;
        }
    }

    /**
     * Converts the string to bytes with the platform charset and presizes the output to the input
     * length. The loop drains the deflater in 1024-byte chunks until finished() is true. NO_WRAP
     * keeps the Base64 on one line, and the appended newline ends the record.
     */
    private String compressData(String data){

        byte[] input = data.getBytes();
        Deflater compresser = new Deflater();
        compresser.setLevel(Deflater.BEST_COMPRESSION);
        compresser.setInput(input);
        compresser.finish();

        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];
        while (!compresser.finished()) {
            int count = compresser.deflate(buffer);
            bos.write(buffer, 0, count);
        }
        try {
            bos.close();
        }
        catch (IOException e) {
            UploadLog.logError("EpsDataUpload", "msg : " + e.getClass().getName());
        }

        String s1 = Base64.encodeToString(bos.toByteArray(),Base64.NO_WRAP);
        return s1+"\n";
    }

    /**
     * Assigns the static field through an instance, so the change is global.
     */
    public void setUploadEnabled(boolean flag) {
        this.uploadEnabled = flag;
    }

    public static boolean isUploadEnabled() {
        return uploadEnabled;
    }

}
