package app.facedetect;

/**
 * One row of face_detect_history: when a face was seen, its size and its detection level.
 */
public class FaceDetectRecord {
    private final long id;
    private final long time;
    private final float height;
    private final float width;
    private final float level;

    public FaceDetectRecord(long id, long time, float height, float width, float level) {
        this.id = id;
        this.time = time;
        this.height = height;
        this.width = width;
        this.level = level;
    }

    public long getTime() {
        return time;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public float getLevel() {
        return level;
    }
}
