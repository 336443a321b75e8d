/*
 * Unlike SQL Server's own parser, this lexer accepts some text that SQL Server reads differently
 * or rejects.
 */
package stubs.sqlserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the SQL Server stand-in: one token of a T-SQL batch, and the lexer that cuts a batch
 * into tokens. Whitespace and comments are not kept, only whether a token followed some, so that
 * the text can be written out again.
 */
final class Token {

    enum Kind { WORD, VAR, PARAM, STRING, NUMBER, BRACKET, QUOTED, SYMBOL }

    final Kind kind;
    final String text;
    final boolean spaceBefore;
    /** For a PARAM, its position (from 1) among the batch's parameters, as the caller binds them. */
    final int param;

    Token(Kind kind, String text, boolean spaceBefore, int param) {
        this.kind = kind;
        this.text = text;
        this.spaceBefore = spaceBefore;
        this.param = param;
    }

    /** A token made by a rewrite rule. */
    static Token of(Kind kind, String text) {
        return new Token(kind, text, true, 0);
    }

    boolean is(String word) {
        return kind == Kind.WORD && text.equalsIgnoreCase(word);
    }

    boolean isSymbol(String symbol) {
        return kind == Kind.SYMBOL && text.equals(symbol);
    }

    /** The text of a string literal, without its quotes and N prefix. */
    String stringValue() {
        String s = text.startsWith("N") || text.startsWith("n") ? text.substring(1) : text;
        return s.substring(1, s.length() - 1).replace("''", "'");
    }

    @Override
    public String toString() {
        return text;
    }

    static List<Token> lex(String sql) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int params = 0;
        boolean space = false;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                space = true;
                i++;
                continue;
            }
            if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                space = true;
                continue;
            }
            if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int fim = sql.indexOf("*/", i + 2);
                i = fim < 0 ? n : fim + 2;
                space = true;
                continue;
            }
            int inicio = i;
            Kind kind;
            if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && sql.charAt(i + 1) == '\'')) {
                i = sql.indexOf('\'', i) + 1;
                while (true) {
                    int fecha = sql.indexOf('\'', i);
                    // An unclosed string runs to the end of the text without complaint. SQL Server
                    // reports an unclosed quotation mark.
                    if (fecha < 0) {
                        i = n;
                        break;
                    }
                    if (fecha + 1 < n && sql.charAt(fecha + 1) == '\'') {
                        i = fecha + 2;
                    } else {
                        i = fecha + 1;
                        break;
                    }
                }
                kind = Kind.STRING;
            } else if (c == '[') {
                // The name ends at the first ], so a ]] escape splits it, unlike SQL Server.
                int fecha = sql.indexOf(']', i);
                i = fecha < 0 ? n : fecha + 1;
                kind = Kind.BRACKET;
            } else if (c == '"') {
                int fecha = sql.indexOf('"', i + 1);
                i = fecha < 0 ? n : fecha + 1;
                kind = Kind.QUOTED;
            } else if (c == '@' || Character.isLetter(c) || c == '_' || c == '#') {
                i++;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                kind = c == '@' ? Kind.VAR : Kind.WORD;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))
                    && (tokens.isEmpty() || space || tokens.get(tokens.size() - 1).kind == Kind.SYMBOL))) {
                // Only digits and dots are taken, so 1E5 becomes NUMBER 1 and WORD E5, written
                // back as "1 E5". SQL Server reads it as one float.
                i++;
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                kind = Kind.NUMBER;
            } else if (c == '?') {
                i++;
                kind = Kind.PARAM;
            } else {
                i++;
                if (i < n && ("<>".indexOf(c) >= 0 || c == '!') && "=>".indexOf(sql.charAt(i)) >= 0) {
                    i++;
                }
                kind = Kind.SYMBOL;
            }
            tokens.add(new Token(kind, sql.substring(inicio, i), space, kind == Kind.PARAM ? ++params : 0));
            space = false;
        }
        return tokens;
    }

    /** Writes tokens out as SQL text. */
    static String text(List<Token> tokens) {
        StringBuilder sb = new StringBuilder();
        Token anterior = null;
        for (Token t : tokens) {
            if (anterior != null && (t.spaceBefore || anterior.kind != Kind.SYMBOL && t.kind != Kind.SYMBOL)) {
                sb.append(' ');
            }
            sb.append(t.text);
            anterior = t;
        }
        return sb.toString();
    }
}
