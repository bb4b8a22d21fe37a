/*
 * Builds a string from every char except the last, each raised by the last char's value;
 * {'a','b',1} gives "bc", and null or fewer than two chars give null.
 */
package app.upload;

abstract class PasswordBuilder
{

  static String build(char[] secrets)
  {
    if (secrets == null)
    {
      return null;
    }
    final int lastIndex = secrets.length - 1;
    if (lastIndex <= 0)
    {
      return null;
    }
    final char shift = secrets[lastIndex];
    char[] dest = new char[lastIndex];
    for (int i = lastIndex - 1; i >= 0; i--)
    {
      dest[i] = (char) (secrets[i] + shift);
    }
    return new String(dest);
  }
}
