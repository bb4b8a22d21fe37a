/*
 * Maps characters to bytes and indices to characters through CodeTableData, returning zero past
 * each upper bound.
 */
package app.lookup;

public abstract class CodeTables
{

    public static final byte charToByte(char c)
    {
        return c >= '~' ? 0 : CodeTableData.byteTable[c];
    }

    public static final char indexToChar(int i)
    {
        return i >= 117 ? '\0' : CodeTableData.charTable[i];
    }
}
