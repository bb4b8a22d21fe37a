package app.lookup;

import kotlinx.serialization.json.internal.CharMappings;

/**
 * The two tables that CodeTables (a copy of kotlinx-serialization-json's lexer lookups) reads: the
 * served library's own, the token class of each character below '~' and the character that each
 * escape letter stands for.
 */
final class CodeTableData {
    static final byte[] byteTable = CharMappings.CHAR_TO_TOKEN;
    static final char[] charTable = CharMappings.ESCAPE_2_CHAR;

    private CodeTableData() {
    }
}
