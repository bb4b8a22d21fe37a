/*
 * Uploads a batch of files as records to a Kinesis Firehose delivery stream. upload() checks each
 * path, and for each regular file encodeFileRecord reads it whole with readFileBytes and
 * Base64-encodes it. Each record is one line made of the key prefix, a comma and the encoded data.
 * All records go to one KinesisFirehoseRecorder queued in the cache directory and are submitted
 * together. Any exception discards the queued records and returns false.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Uploads the contents of files as Base64 encoded records.
 */
public class VoiceUploader {

    Context context;
    /**
     * Written before the comma in every record, so a prefix containing a comma or newline changes
     * how the line splits.
     */
    String keyPrefix;

    public VoiceUploader(Context context, String keyPrefix){
        this.context = context;
        this.keyPrefix = keyPrefix;
    }

    /**
     *
     * @param uploadData :paths of the files need to be uploaded
     * @return if everything goes well, return true, otherwise return false
     */
    public boolean upload(ArrayList<String> uploadData){

        // A null list returns false. An empty list still builds a recorder, submits nothing and
        // returns true.
        if(uploadData == null){
            UploadLog.logError("ValvoRioUpload","msg : input data is null");
            return false;
        }

        File directory = context.getCacheDir();
        Regions MY_REGION = Regions.US_EAST_1;
        AbstractKinesisRecorder recorder = null;
        try {
            BasicAWSCredentials credentials = new BasicAWSCredentials(UploadConfig.getAccessKey(),
                    UploadConfig.getSecretKey());
            AWSCredentialsProvider provider = new StaticCredentialsProvider(credentials);
            recorder = new KinesisFirehoseRecorder(directory, MY_REGION, provider);

            // Paths that are not regular files, such as missing paths or directories, are skipped
            // without logging. The rest are queued in list order.
            for(int i = 0;i<uploadData.size();i++){
                if(fileExists(uploadData.get(i))) {
                    // encodeFileRecord returns null when the file cannot be read, and that null
                    // goes to saveRecord as is. The second argument fills saveRecord's stream-name
                    // parameter with the partition key value.
                    recorder.saveRecord(encodeFileRecord(uploadData.get(i)), UploadConfig.getPartitionKey());

                }
            }

            // Nothing is sent until every file is queued, so one file that throws aborts the whole
            // batch.
            recorder.submitAllRecords();
            provider.refresh();

            return true;
        } catch (AmazonClientException e) {
            if (recorder != null) {
                recorder.deleteAllRecords();
            }

            UploadLog.logError("ValvoRioUpload", "submitAll failed!");
            return false;
        } catch (Exception e2) {
            if (recorder != null) {
                recorder.deleteAllRecords();
            }

            UploadLog.logError("ValvoRioUpload", "msg : " + e2.getClass().getName());
            return false;
        } catch (Error e3) {

            if (recorder != null) {
                recorder.deleteAllRecords();
            }

            UploadLog.logError("ValvoRioUpload", "msg : " + e3.getClass().getName());
            return false;
        }
    }


    /**
     * Reads the file data to a byte array and converts it to base64,
     * prefixed with the key prefix.
     * @param filePath:file path
     * @return uploaded data
     */
    private String encodeFileRecord(String filePath) {
        byte[] data = readFileBytes(filePath);
        if(data == null){
            return null;
        }
        String encodedFileData = null;
        String uploadData= null;
        try {
            byte[] encodedData = Base64.encode(data, Base64.NO_WRAP);
            encodedFileData = new String(encodedData,"UTF-8");
            // For prefix abc and file bytes 1, 2, 3 the record is abc,AQID followed by a newline.
            uploadData = keyPrefix+","+encodedFileData+"\n";
        }
        catch (UnsupportedEncodingException e ){
            UploadLog.logError("ValvoRioUpload", "getUploadData : "+e.getClass().getName());
        }
        return uploadData;
    }

    private boolean fileExists(String path){
        File file = new File(path);
        return file.isFile();
    }

    private byte[] readFileBytes(String filePath) {

        byte[] bytes = null;

        try {
            FileInputStream stream = new FileInputStream(filePath);
            // Chunks are capped at 1 MiB and sized by available(). The loop stops when a read
            // returns 0 or -1, so reading ends once available() reports nothing left. An empty
            // file gives a zero-length buffer, a first read of 0 and an empty array.
            int bufferSize = Math.min(stream.available(), 1024 * 1024);
            byte[] buffer = new byte[bufferSize];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len = stream.read(buffer, 0, bufferSize);
            while (len > 0) {
                bos.write(buffer, 0, len);
                bos.flush();

                bufferSize = Math.min(stream.available(), 1024 * 1024);
                len = stream.read(buffer, 0, bufferSize);
            }

            bos.close();
            stream.close();
            // On any exception bytes stays null, and encodeFileRecord then returns null for that
            // path.
            bytes = bos.toByteArray();
        } catch (FileNotFoundException e) {
            UploadLog.logError("ValvoRioUpload", "readFileToByte : " + e.getClass().getName());
        } catch (IOException e) {
            UploadLog.logError("ValvoRioUpload", "readFileToByte : " + e.getClass().getName());
        }
        return bytes;
    }
}
