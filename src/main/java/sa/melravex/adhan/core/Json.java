/*
 * A minimal JSON codec: write recursively turns nulls, strings, numbers, booleans, maps, iterables
 * and int arrays into text, and parse reads text with a cursor-based Reader into LinkedHashMap,
 * ArrayList, String, Long, Double, Boolean or null. The map, list, str, num, integer and bool
 * helpers read that tree with fallbacks, so callers get a default where a cast would otherwise
 * fail. Insertion-ordered maps keep the key order of parsed and built objects.
 */
package sa.melravex.adhan.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tiny dependency-free JSON reader/writer. */
public final class Json {
    private Json() {}

    /**
     * Arguments alternate key then value, a trailing odd value is ignored, and a non-String key
     * throws ClassCastException.
     */
    public static Map<String, Object> obj(Object... values) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) m.put((String) values[i], values[i + 1]);
        return m;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) out.append("null");
        else if (value instanceof String) quote(out, (String) value);
        else if (value instanceof Double || value instanceof Float) {
            // NaN and infinities become null because JSON has no literal for them, and whole
            // values below 1e15 print without a fraction, so 3.0 gives "3" while 2.5 gives "2.5".
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) out.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append((long) d);
            else out.append(d);
        } else if (value instanceof Number || value instanceof Boolean) out.append(value);
        else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                // Keys go through String.valueOf, so non-string keys are written as their text and
                // a null key as "null".
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
                first = false;
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object v : (Iterable<?>) value) {
                if (!first) out.append(',');
                write(out, v);
                first = false;
            }
            out.append(']');
        } else if (value instanceof int[]) {
            // int arrays are boxed into a list so they serialise as JSON arrays.
            List<Integer> list = new ArrayList<>();
            for (int v : (int[]) value) list.add(v);
            write(out, list);
        } else quote(out, value.toString());
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c == '\t') out.append("\\t");
            else if (c < 32 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    public static Object parse(String text) {
        Reader r = new Reader(text);
        Object value = r.value();
        r.space();
        // Only whitespace may follow the value, so input such as "1 2" is rejected.
        if (r.pos < text.length()) throw new IllegalArgumentException("json: extra text");
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) {
        // A non-map, including null, yields a new empty map so lookups can be chained; changes to
        // that map go nowhere.
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    public static String str(Map<String, Object> map, String key, String fallback) {
        Object v = map.get(key);
        // Returns the fallback when the key is missing, null or not a string.
        return v instanceof String ? (String) v : fallback;
    }

    public static double num(Map<String, Object> map, String key, double fallback) {
        Object v = map.get(key);
        // Parsed integers are Long and decimals are Double, and both are accepted here.
        return v instanceof Number ? ((Number) v).doubleValue() : fallback;
    }

    public static int integer(Map<String, Object> map, String key, int fallback) {
        Object v = map.get(key);
        // intValue truncates a decimal toward zero, so 2.9 gives 2, and it narrows a Long to its
        // low 32 bits.
        return v instanceof Number ? ((Number) v).intValue() : fallback;
    }

    public static boolean bool(Map<String, Object> map, String key, boolean fallback) {
        Object v = map.get(key);
        return v instanceof Boolean ? (Boolean) v : fallback;
    }

    private static final class Reader {
        final String text;
        /**
         * Index of the next unread character, advanced by every read method.
         */
        int pos;

        Reader(String text) {
            this.text = text;
        }

        void space() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        char next() {
            // Running out of text here is how unterminated strings, objects and arrays are
            // reported.
            if (pos >= text.length()) throw new IllegalArgumentException("json: end");
            return text.charAt(pos++);
        }

        void expect(char c) {
            space();
            if (next() != c) throw new IllegalArgumentException("json: expected " + c + " at " + pos);
        }

        Object value() {
            space();
            if (pos >= text.length()) throw new IllegalArgumentException("json: end");
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> m = new LinkedHashMap<>();
                space();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return m;
                }
                while (true) {
                    space();
                    // Object keys must be quoted strings, because string() demands an opening
                    // quote.
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    space();
                    // Each member must be followed by a comma or the closing brace.
                    char d = next();
                    if (d == '}') break;
                    if (d != ',') throw new IllegalArgumentException("json: object");
                }
                return m;
            }
            if (c == '[') {
                pos++;
                List<Object> l = new ArrayList<>();
                space();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    space();
                    // Each element must be followed by a comma or the closing bracket.
                    char d = next();
                    if (d == ']') break;
                    if (d != ',') throw new IllegalArgumentException("json: array");
                }
                return l;
            }
            if (c == '"') return string();
            // Literals are matched as prefixes at pos.
            if (text.startsWith("true", pos)) {
                pos += 4;
                return true;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return false;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            // Number characters are consumed greedily, and a dot or exponent selects Double, so
            // "12" gives 12L and "1.5e3" gives 1500.0; if no characters match, parseLong of the
            // empty text throws.
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String n = text.substring(start, pos);
            return n.indexOf('.') >= 0 || n.indexOf('e') >= 0 || n.indexOf('E') >= 0 ? (Object) Double.parseDouble(n) : Long.parseLong(n);
        }

        String string() {
            if (next() != '"') throw new IllegalArgumentException("json: string at " + pos);
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') break;
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                // Unrecognised escapes append the character itself, which covers \", \\ and \/.
                char e = next();
                if (e == 'n') out.append('\n');
                else if (e == 'r') out.append('\r');
                else if (e == 't') out.append('\t');
                else if (e == 'b') out.append('\b');
                else if (e == 'f') out.append('\f');
                else if (e == 'u') {
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                } else out.append(e);
            }
            return out.toString();
        }
    }
}
