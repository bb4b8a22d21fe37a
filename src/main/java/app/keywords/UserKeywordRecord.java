/*
 * Abstract record pairing a keyword phrase with an array of active-user strings.
 */
package app.keywords;

public abstract class UserKeywordRecord {
  public String        keywordPhrase;
  public String[]      activeUsers;
}
