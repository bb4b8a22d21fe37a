/*
 * Abstract record of three public short counts, each at most 32767.
 */
package app.keywords;

public abstract class KeywordCounts {
    public short numKeywords;   
    public short numUserKWPairs;   
    public short numUsers;   
}
