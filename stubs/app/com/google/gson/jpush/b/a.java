// Stand-in for the push SDK's renamed Gson (not served under these names): the stream reader, reduced
// to peeking the members of one JSON object held in a String (after '{' or ',' a name is expected).
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.u;

public class a {
    // Token names by peeked kind; 0 is none peeked yet.
    private static final String[] TOKENS = {null, "BEGIN_OBJECT", "END_OBJECT", "BEGIN_ARRAY", "END_ARRAY",
            "BOOLEAN", "BOOLEAN", "NULL", "STRING", "STRING", "STRING", "STRING", "NAME", "NAME", "NAME",
            "NUMBER", "NUMBER", "END_DOCUMENT"};

    static {
        u.INSTANCE = new JsonSkipper();
    }

    private final String in;
    private int pos;
    private int line = 1;
    private int lineStart;
    int i;

    public a(String in) {
        this.in = in;
    }

    // Peeks the next token, remembers its kind in i and returns it.
    static int access$4800(a reader) {
        reader.skipWhitespace();
        if (reader.pos < reader.in.length() && "{,".indexOf(reader.in.charAt(reader.pos)) >= 0) {
            reader.pos++;
            reader.skipWhitespace();
        }
        if (reader.pos == reader.in.length()) {
            return reader.i = 17;
        }
        char c = reader.in.charAt(reader.pos);
        switch (c) {
            case '{':
                return reader.i = 1;
            case '}':
                return reader.i = 2;
            case '[':
                return reader.i = 3;
            case ']':
                return reader.i = 4;
            case '\'':
                return reader.i = 12;
            case '"':
                return reader.i = 13;
            default:
                // Lenient Gson peeks any literal where a name is due as an unquoted name; here a
                // digit or '-' peeks as a number.
                return reader.i = Character.isDigit(c) || c == '-' ? 16 : 14;
        }
    }

    static int access$5600(a reader) {
        return reader.line;
    }

    private void skipWhitespace() {
        for (; pos < in.length() && Character.isWhitespace(in.charAt(pos)); pos++) {
            if (in.charAt(pos) == '\n') {
                line++;
                lineStart = pos + 1;
            }
        }
    }

    public String f() {
        return TOKENS[i == 0 ? access$4800(this) : i];
    }

    public int u() {
        return pos - lineStart + 1;
    }

    // No member of the object has been read yet.
    public String q() {
        return "$.";
    }
}
