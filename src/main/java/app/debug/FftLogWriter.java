/*
 * Writes a byte buffer to fftlog.txt in the app's files directory as one text line per byte pair;
 * the constructor opens the file, replacing earlier contents, writeSamples appends, and close
 * releases it. If opening fails the writer stays null and writes do nothing.
 */
package app.debug;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

public class FftLogWriter {
    private FileWriter writer = null;

    public FftLogWriter(Context context) {
        File log = new File(context.getFilesDir() + "/fftlog.txt");
        try {
            writer = new FileWriter(log);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        Writer writer = this.writer;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.writer = null;
        }
    }

    public void writeSamples(long timestamp, byte[] data) {
        if (writer == null) return;

        // An odd trailing byte is dropped: 5 bytes give 2 lines.
        int array_size = data.length / 2;
        for (int i = 0; i < array_size; i++) {
            try {
                writer.write(String.format(Locale.getDefault(), "%d, %d, %d, %d\n", timestamp, i, data[i * 2], data[i * 2 + 1]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
