/*
 * Holds one speak-count record: filename, topic id, case id, count and timestamp. Strings start as
 * "" and numbers as 0, so an unfilled item reads as empty, and importSpeakCount treats it as
 * missing and skips it.
 */
package app.speak.model;

public class SpeakCountItem {
    private String filename = "";
    private String topicId = "";
    private String caseId = "";
    private int count = 0;
    private int timestamp = 0;

    public String getCaseId() {
        return caseId;
    }

    public int getCount() {
        return count;
    }

    public String getFilename() {
        return filename;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setCaseId(final String caseId) {
        this.caseId = caseId;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public void setTimestamp(final int timestamp) {
        this.timestamp = timestamp;
    }

    public void setTopicId(final String topicId) {
        this.topicId = topicId;
    }

}
