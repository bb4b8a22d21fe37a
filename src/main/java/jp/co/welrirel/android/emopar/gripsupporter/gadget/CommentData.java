/*
 * Holds the current comment for the whole process, and CommentGadget reads it. setComment turns
 * null into "" and strips one outer pair of full-width or ASCII parentheses, setting parenthesized
 * when it does. Its getters and setComment are synchronized on the instance.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentData {
    /**
     * Created once when the class loads and never replaced, so getInstance returns the same object
     * every time.
     */
    private static CommentData instance = new CommentData();
    private String commentText;
    private String extra;
    private Intent intent;
    private boolean parenthesized;
    private String scenarioName;

    public static synchronized CommentData getInstance() {
        CommentData data;
        synchronized (CommentData.class) {
            data = instance;
        }
        return data;
    }

    public synchronized String getExtra() {
        return this.extra;
    }

    public synchronized String getCommentText() {
        return this.commentText;
    }

    public synchronized Intent getIntent() {
        return this.intent;
    }

    public synchronized boolean isParenthesized() {
        return this.parenthesized;
    }

    public void set(String text, Intent intent, String name) {
        // Passes a null extra.
        setComment(text, intent, name, null);
    }

    public synchronized void setComment(String text, Intent intent, String name, String extra) {
        if (text == null) {
            text = "";
        }
        this.parenthesized = false;
        this.commentText = text;
        // Strip full-width or ASCII parentheses that enclose the whole comment
        String[] pattern = {"^（(.+)）$", "^\\((.+)\\)$"};
        int len = pattern.length;
        int i = 0;
        while (true) {
            if (i >= len) {
                break;
            }
            // '.' does not match newlines, so they become %n before matching and turn back
            // afterwards. Example: "(a\nb)" becomes "(a%nb)", matches, and gives "a\nb" with
            // parenthesized true. A literal %n in the input also ends up as a newline.
            Matcher m = Pattern.compile(pattern[i]).matcher(text.replaceAll("\n", "%n"));
            if (m.find()) {
                this.commentText = m.group(1);
                this.parenthesized = true;
                break;
            }
            i++;
        }
        this.commentText = this.commentText.replaceAll("%n", "\n");
        this.intent = intent;
        this.scenarioName = name;
        this.extra = extra;
    }
}
