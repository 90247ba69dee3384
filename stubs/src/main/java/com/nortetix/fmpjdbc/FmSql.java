/*
 * Stand-in for the FileMaker JDBC driver (jdbc:fmp360): turns the FileMaker-flavoured SQL this
 * project sends into SQL for the embedded H2 database that holds the stand-in's files.
 */
package com.nortetix.fmpjdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One rewritten statement. Rules: the FileMaker script call ({@code -script LIKE ?} predicate,
 * {@code "-script"} column) is dropped with its parameter; {@code RECID} becomes H2's
 * {@code _ROWID_}; a {@code ''} literal written to a column that is not text becomes NULL.
 * Parameters are renumbered.
 */
final class FmSql {
    final String sql;
    /** Caller's parameter index (1-based) to H2's index; 0 when the parameter was dropped. */
    final int[] paramMap;
    /** Caller's parameter index to the data type of the column it is written to (INSERT/UPDATE), else null. */
    final String[] paramColumnType;
    /** INSERT/UPDATE target, or the first table after FROM; null if none. */
    final String table;
    /** An INSERT target's columns, for its generated keys; null for other statements. */
    final String[] columns;
    /** 1-based position of RECID in the select list; 0 if absent. */
    final int recidColumn;

    private FmSql(String sql, int[] paramMap, String[] paramColumnType, String table, String[] columns, int recidColumn) {
        this.sql = sql;
        this.paramMap = paramMap;
        this.paramColumnType = paramColumnType;
        this.table = table;
        this.columns = columns;
        this.recidColumn = recidColumn;
    }

    private static final int WS = 0, QID = 1, STR = 2, WORD = 3, NUM = 4, PARAM = 5, SYM = 6;

    private static final class Tok {
        final int type;
        String text;
        boolean deleted;
        int param;

        Tok(int type, String text) {
            this.type = type;
            this.text = text;
        }

        boolean is(String word) {
            return !deleted && (type == WORD || type == SYM) && text.equalsIgnoreCase(word);
        }

        /** RECID, also when quoted (no layout of the stand-in has a field of that name). */
        boolean isRecid() {
            return is("RECID") || (!deleted && type == QID && text.equalsIgnoreCase("\"RECID\""));
        }
    }

    /** Splits an SQL text into tokens; joining their texts gives the input back. */
    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<Tok>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            int type;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) j++;
                type = WS;
            } else if (c == '-' && j < n && s.charAt(j) == '-') {
                while (j < n && s.charAt(j) != '\n') j++;
                type = WS;
            } else if (c == '"' || c == '\'') {
                while (j < n && (s.charAt(j) != c || (j + 1 < n && s.charAt(j + 1) == c && j++ >= 0))) j++;
                j = Math.min(j + 1, n);
                type = c == '"' ? QID : STR;
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$')) j++;
                type = WORD;
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                type = NUM;
            } else if (c == '?') {
                type = PARAM;
            } else {
                if (j < n && "<>!=|".indexOf(c) >= 0 && "=>|".indexOf(s.charAt(j)) >= 0) j++;
                type = SYM;
            }
            out.add(new Tok(type, s.substring(i, j)));
            i = j;
        }
        return out;
    }

    /**
     * @param columnTypes gives a table's columns (name to data type, case-insensitive keys), or
     *                    null when the table is unknown
     */
    static FmSql rewrite(String sql, Function<String, Map<String, String>> columnTypes) {
        List<Tok> t = tokenize(sql);
        int params = 0;
        for (Tok each : t) {
            if (each.type == PARAM) each.param = ++params;
        }
        String[] paramType = new String[params + 1];
        int first = next(t, -1);
        String verb = first < 0 ? "" : t.get(first).text.toUpperCase();
        boolean insert = verb.equals("INSERT");
        String table = null;
        String[] columns = null;
        int recid = 0;

        dropScriptPredicates(t);
        try {
            if (insert) {
                int into = next(t, first);
                int name = t.get(into).is("INTO") ? next(t, into) : into;
                table = identifier(t.get(name));
                Map<String, String> types = columnTypes.apply(table);
                columns = types.keySet().toArray(new String[0]);
                int open = next(t, name);
                int close = closing(t, open);
                int values = next(t, close);
                if (t.get(open).is("(") && values > 0 && t.get(values).is("VALUES")) {
                    int vOpen = next(t, values);
                    List<int[]> cols = items(t, open + 1, close);
                    List<int[]> vals = items(t, vOpen + 1, closing(t, vOpen));
                    for (int k = cols.size() - 1; k >= 0 && cols.size() == vals.size(); k--) {
                        String col = identifier(t.get(next(t, cols.get(k)[0] - 1)));
                        if (col.equalsIgnoreCase("-script")) {
                            delete(t, cols, k);
                            delete(t, vals, k);
                        } else {
                            assigned(t, vals.get(k), types == null ? null : types.get(col), paramType);
                        }
                    }
                }
            } else if (verb.equals("UPDATE")) {
                int name = next(t, first);
                table = identifier(t.get(name));
                int set = next(t, name);
                int end = set;
                while (end < t.size() && !(t.get(end).is("WHERE") && depth(t, set, end) == 0)) end++;
                List<int[]> sets = items(t, set + 1, end);
                Map<String, String> types = columnTypes.apply(table);
                for (int k = sets.size() - 1; k >= 0; k--) {
                    int colTok = next(t, sets.get(k)[0] - 1);
                    String col = identifier(t.get(colTok));
                    if (col.equalsIgnoreCase("-script")) {
                        delete(t, sets, k);
                    } else {
                        int eq = next(t, colTok);
                        assigned(t, new int[]{eq + 1, sets.get(k)[1]}, types == null ? null : types.get(col), paramType);
                    }
                }
            } else {
                int from = -1;
                for (int i = 0; i < t.size() && from < 0; i++) {
                    if (t.get(i).is("FROM") && depth(t, 0, i) == 0) from = i;
                }
                if (from > 0) {
                    int name = next(t, from);
                    if (name > 0 && (t.get(name).type == QID || t.get(name).type == WORD)) table = identifier(t.get(name));
                    if (verb.equals("SELECT")) {
                        List<int[]> list = items(t, first + 1, from);
                        for (int k = 0; k < list.size(); k++) {
                            int a = next(t, list.get(k)[0] - 1);
                            if (t.get(a).isRecid()) {
                                recid = k + 1;
                                if (next(t, a) >= list.get(k)[1] || next(t, a) < 0) t.get(a).text = "_ROWID_ AS RECID";
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException malformed) {
            // left as sent: H2 reports the syntax error
        }
        for (int i = 0; i < t.size(); i++) {
            Tok each = t.get(i);
            if (each.isRecid()) each.text = "_ROWID_";
        }

        StringBuilder out = new StringBuilder();
        int[] map = new int[params + 1];
        int h2 = 0;
        for (Tok each : t) {
            if (each.deleted) continue;
            if (each.type == PARAM) map[each.param] = ++h2;
            out.append(each.text);
        }
        return new FmSql(out.toString().trim(), map, paramType, table, columns, recid);
    }

    /** Removes "[AND] -script LIKE|= value [AND]" predicates (FileMaker runs the named script). */
    private static void dropScriptPredicates(List<Tok> t) {
        for (int i = 0; i + 1 < t.size(); i++) {
            if (!(t.get(i).is("-") && t.get(i + 1).is("script"))) continue;
            int op = next(t, i + 1);
            int value = op < 0 ? -1 : next(t, op);
            if (value < 0 || !(t.get(op).is("LIKE") || t.get(op).is("="))) continue;
            int before = prev(t, i);
            int after = next(t, value);
            int from = i, to = value;
            if (before >= 0 && (t.get(before).is("AND") || t.get(before).is("OR"))) {
                from = before;
            } else if (after >= 0 && (t.get(after).is("AND") || t.get(after).is("OR"))) {
                to = next(t, after) - 1;
            } else if (before >= 0 && t.get(before).is("WHERE")) {
                from = before;
            }
            for (int k = from; k <= to; k++) t.get(k).deleted = true;
        }
    }

    /** A value written to a column: '' into a column that is not text becomes NULL. */
    private static void assigned(List<Tok> t, int[] range, String type, String[] paramType) {
        int a = next(t, range[0] - 1);
        if (a < 0 || a >= range[1] || (next(t, a) >= 0 && next(t, a) < range[1])) return;
        Tok value = t.get(a);
        if (value.type == PARAM) {
            paramType[value.param] = type;
        } else if (value.type == STR && value.text.equals("''") && !isText(type)) {
            value.text = "NULL";
        }
    }

    static boolean isText(String type) {
        return type == null || type.contains("CHAR");
    }

    private static String identifier(Tok tok) {
        if (tok.type == QID) return tok.text.substring(1, tok.text.length() - 1).replace("\"\"", "\"");
        return tok.text;
    }

    /** Index of the next token that is not whitespace or deleted, or -1. */
    private static int next(List<Tok> t, int i) {
        for (int k = i + 1; k < t.size(); k++) {
            if (t.get(k).type != WS && !t.get(k).deleted) return k;
        }
        return -1;
    }

    private static int prev(List<Tok> t, int i) {
        for (int k = i - 1; k >= 0; k--) {
            if (t.get(k).type != WS && !t.get(k).deleted) return k;
        }
        return -1;
    }

    private static int depth(List<Tok> t, int from, int to) {
        int d = 0;
        for (int k = from; k < to; k++) {
            if (t.get(k).is("(")) d++;
            if (t.get(k).is(")")) d--;
        }
        return d;
    }

    private static int closing(List<Tok> t, int open) {
        if (open < 0) return -1;
        int d = 0;
        for (int k = open; k < t.size(); k++) {
            if (t.get(k).is("(")) d++;
            if (t.get(k).is(")") && --d == 0) return k;
        }
        return t.size();
    }

    /** The comma-separated items between from (inclusive) and to (exclusive), at depth 0. */
    private static List<int[]> items(List<Tok> t, int from, int to) {
        List<int[]> out = new ArrayList<int[]>();
        int start = from, d = 0;
        for (int k = from; k < to; k++) {
            if (t.get(k).is("(")) d++;
            if (t.get(k).is(")")) d--;
            if (d == 0 && t.get(k).is(",")) {
                out.add(new int[]{start, k});
                start = k + 1;
            }
        }
        out.add(new int[]{start, to});
        return out;
    }

    /** Deletes item k and one comma next to it. */
    private static void delete(List<Tok> t, List<int[]> items, int k) {
        int from = k > 0 ? items.get(k - 1)[1] : items.get(k)[0];
        int to = k > 0 || items.size() == 1 ? items.get(k)[1] : items.get(k + 1)[0];
        for (int i = from; i < to; i++) t.get(i).deleted = true;
    }

    /** The statements of a script, split at semicolons outside quotes and comments. */
    static List<String> statements(String script) {
        List<String> out = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (Tok each : tokenize(script)) {
            if (each.is(";")) {
                if (current.toString().trim().length() > 0) out.add(current.toString().trim());
                current.setLength(0);
            } else if (!(each.type == WS && each.text.startsWith("--"))) {
                current.append(each.text);
            }
        }
        if (current.toString().trim().length() > 0) out.add(current.toString().trim());
        return out;
    }
}
