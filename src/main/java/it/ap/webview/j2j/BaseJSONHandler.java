package it.ap.webview.j2j;

import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Poor JSON encoder/decoder for transferring data between native and javascript.
 * See encode and decode methods.
 */
public class BaseJSONHandler {
    
    public static String encode(Date val) {
        if (val == null) {
            return "null";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "\"" + sdf.format(val) + "\"";
    }
    
    public static String encode(Boolean val) {
        if (val == null) {
            return "null";
        }
        return val.booleanValue() ? "true" : "false";
    }
    
    public static String encode(Integer val) {
        if (val == null) {
            return "null";
        }
        return val.toString();
    }
    
    public static String encode(Long val) {
        if (val == null) {
            return "null";
        }
        return val.toString();
    }
    
    public static String encode(Float val) {
        if (val == null) {
            return "null";
        }
        return val.toString();
    }
    
    public static String encode(Double val) {
        if (val == null) {
            return "null";
        }
        return val.toString();
    }
    
    public static String encode(BigDecimal val) {
        if (val == null) {
            return "null";
        }
        return val.toString();
    }
    
    private static String hex(char ch) {
        return Integer.toHexString(ch).toUpperCase(Locale.US);
    }
    
    private static void encodeChar(StringBuilder sb, char ch, boolean escapeDoubleQuotes, boolean escapeSingleQuotes) {
        if (ch > 0xfff) {
            sb.append("\\u" + hex(ch));
        } else if (ch > 0xff) {
            sb.append("\\u0" + hex(ch));
        } else if (ch > 0x7f) {
            sb.append("\\u00" + hex(ch));
        } else if (ch < 32) {
            switch (ch) {
                case '\b':
                    sb.append('\\');
                    sb.append('b');
                    break;
                case '\n':
                    sb.append('\\');
                    sb.append('n');
                    break;
                case '\t':
                    sb.append('\\');
                    sb.append('t');
                    break;
                case '\f':
                    sb.append('\\');
                    sb.append('f');
                    break;
                case '\r':
                    sb.append('\\');
                    sb.append('r');
                    break;
                default:
                    if (ch > 0xf) {
                        sb.append("\\u00" + hex(ch));
                    } else {
                        sb.append("\\u000" + hex(ch));
                    }
                    break;
            }
        } else {
            switch (ch) {
                case '"':
                    if (escapeDoubleQuotes) {
                        sb.append('\\');
                    }
                    sb.append('"');
                    break;
                case '\'':
                    if (escapeSingleQuotes) {
                        sb.append('\\');
                    }
                    sb.append('\'');
                    break;
                case '\\':
                    sb.append('\\');
                    sb.append('\\');
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
    }
    
    public static String encode(String val) {
        if (val == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(val.length() + 30);
        sb.append('"');
        for (char c : val.toCharArray()) {
            encodeChar(sb, c, true, false);
        }
        sb.append('"');
        return sb.toString();
    }

    public static String encode(byte[] val) {
        if (val == null) {
            return "null";
        }
        return encode(Base64.encodeToString(val, Base64.DEFAULT));
    }
    
    public static String encode(Map<Object, Object> val) {
        return encode(val, null);
    }

    public static String encode(Map<Object, Object> val, CustomObjectEncoder customEncoder) {
        if (val == null) {
            return "null";
        }
        StringBuilder rv = new StringBuilder("{");
        for (Map.Entry<Object, Object> en : val.entrySet()) {
            if (rv.length() > 1) {
                rv.append(',');
            }
            Object k = en.getKey();
            if (k != null) {
                k = k.toString();
            }
            rv.append(encode((String) k)).append(':').append(encode(en.getValue(), customEncoder));
        }
        rv.append('}');
        return rv.toString();
    }

    public static String encode(List<Object> val) {
        return encode(val, null);
    }

    public static String encode(List<Object> val, CustomObjectEncoder customEncoder) {
        if (val == null) {
            return "null";
        }
        StringBuilder rv = new StringBuilder("[");
        for (Object en : val) {
            if (rv.length() > 1) {
                rv.append(',');
            }
            rv.append(encode(en, customEncoder));
        }
        rv.append(']');
        return rv.toString();
    }
    
    /**
     * Scans for object fields places it all into a json.
     * Array objects are not supported and will not work as expected.
     */
    private static String encodeObjectWithReflection(Object val) {
        if (val == null) {
            return "null";
        }
        StringBuilder rv = new StringBuilder("{");
        for (Class<?> cl = val.getClass(); cl != null; cl = cl.getSuperclass()) {
            for (Field field : cl.getDeclaredFields()) {
                int mod = field.getModifiers();
                if ((mod & Modifier.FINAL) != 0 || (mod & Modifier.STATIC) != 0 || (mod & Modifier.TRANSIENT) != 0) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    String k = field.getName();
                    Object value = field.get(val);
                    if (rv.length() > 1) {
                        rv.append(',');
                    }
                    rv.append(encode(k)).append(':').append(encode(value));
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // ignore
                }
            }
        }
        rv.append('}');
        return rv.toString();
    }
    
    /**
     * Basic JSON object encoder.
     * Each object field is mapped with the field's name.
     * Maps and lists are encoded recursively; enums and arrays other than byte[] are not handled.
     * Dates are encoded in UTC as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", as javascript's toISOString.
     */
    public static String encode(Object value) {
        return encode(value, null);
    }

    /**
     * Basic JSON object encoder.
     * Each object field is mapped with the field's name.
     * Maps and lists are encoded recursively; enums and arrays other than byte[] are not handled.
     * Dates are encoded in UTC as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", as javascript's toISOString.
     */
    @SuppressWarnings("unchecked")
    public static String encode(Object value, CustomObjectEncoder customEncoder) {
        if (value == null) {
            return "null";
        }
        else if (value instanceof Date) {
            return encode((Date) value);
        }
        else if (value instanceof String) {
            return encode((String) value);
        }
        else if (value instanceof Boolean) {
            return encode((Boolean) value);
        }
        else if (value instanceof Integer) {
            return encode((Integer) value);
        }
        else if (value instanceof Long) {
            return encode((Long) value);
        }
        else if (value instanceof Float) {
            return encode((Float) value);
        }
        else if (value instanceof Double) {
            return encode((Double) value);
        }
        else if (value instanceof BigDecimal) {
            return encode((BigDecimal) value);
        }
        else if (value instanceof byte[]) {
            return encode((byte[]) value);
        }
        else if (value instanceof Map<?,?>) {
            return encode((Map<Object, Object>) value, customEncoder);
        }
        else if (value instanceof List<?>) {
            return encode((List<Object>) value, customEncoder);
        }
        else if (customEncoder != null) {
            return customEncoder.encode(value);
        }
        return encodeObjectWithReflection(value);
    }
    
    public static String decodeString(Object json) {
        return (json instanceof Number) ? json.toString() : (String) json;
    }
    
    public static byte[] decodeBlob(Object json) {
        return Base64.decode(decodeString(json), Base64.DEFAULT);
    }
    
    public static Date decodeDate(Object json) throws JSONException {
        String str = decodeString(json);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            String[] s = str.split("T");
            if (s.length != 2) {
                throw new JSONException("Date parsing failed: '" + str + "'");
            }
            // The zone, Z or an offset such as +01:00, is the parser's; without one the time is local.
            String time = s[1].replace("Z", "+00:00");
            int zone = Math.max(time.indexOf('+'), time.indexOf('-'));
            if (zone >= 0) {
                sdf.setTimeZone(TimeZone.getTimeZone("GMT" + time.substring(zone)));
                time = time.substring(0, zone);
            }
            return sdf.parse(s[0] + " " + time);
        } catch (ParseException e) {
            throw new JSONException("Date parsing failed: '" + str + "'");
        }
    }
    
    public static Float decodeFloat(Object json) {
        return (json instanceof Float) ? ((Float) json) : Float.parseFloat(decodeString(json));
    }
    
    public static Double decodeDouble(Object json) {
        return (json instanceof Double) ? ((Double) json) : Double.parseDouble(decodeString(json));
    }
    
    public static BigDecimal decodeBigDecimal(Object json) {
        return new BigDecimal(decodeString(json));
    }
    
    public static Long decodeLong(Object json) {
        return (json instanceof Long) ? ((Long) json) : Long.parseLong(decodeString(json));
    }
    
    public static Integer decodeInteger(Object json) {
        return (json instanceof Integer) ? ((Integer) json) : Integer.parseInt(decodeString(json));
    }
    
    private static String getNextToken(ParseStatus status) throws JSONException {
        // loop until status is over or something is found
        while (!status.isOver()) {
            // skip whitespaces
            if (Character.isWhitespace(status.current())) {
                if (status.advance()) {
                    continue;
                }
                break;
            }
            char cur = status.current();
            switch (cur) {
                case '{':
                case '}':
                case '[':
                case ']':
                case ',':
                case ':':
                    status.advance();
                    return "" + cur;
                case '"':
                case '\'':
                    return status.getString(cur);
                default:
                    if ((cur >= '0' && cur <= '9') || cur == '-') {
                        return status.getNumber();
                    }
                    return status.getName();
            }
        }
        return null;
    }
    
    private static String parseChars(String str) throws JSONException {
        int sz = str.length();
        StringBuilder sb = new StringBuilder(sz);
        StringBuffer unicode = new StringBuffer(4);
        boolean hadSlash = false;
        boolean inUnicode = false;
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            if (inUnicode) {
                unicode.append(ch);
                if (unicode.length() == 4) {
                    try {
                        int value = Integer.parseInt(unicode.toString(), 16);
                        sb.append((char) value);
                        unicode.setLength(0);
                        inUnicode = false;
                        hadSlash = false;
                    } catch (NumberFormatException nfe) {
                        throw new JSONException("Unable to parse unicode value: " + unicode, nfe);
                    }
                }
                continue;
            }
            if (hadSlash) {
                hadSlash = false;
                switch (ch) {
                    case '\\':
                        sb.append('\\');
                        break;
                    case '\'':
                        sb.append('\'');
                        break;
                    case '\"':
                        sb.append('"');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'u':
                        {
                            // start of a \\uXXXX escape, the next 4 chars are hex digits
                            inUnicode = true;
                            break;
                        }
                    default:
                        sb.append(ch);
                        break;
                }
                continue;
            }
            if (ch == '\\') {
                hadSlash = true;
            } else {
                sb.append(ch);
            }
        }
        if (hadSlash) {
            sb.append('\\');
        }
        
        return sb.toString();
    }
    
    private static Object toObject(String elem) throws JSONException {
        Object o = null;
        if (elem == null) {
            throw new JSONException("Value expected at the end of the json");
        }
        if (elem.startsWith("\"") && elem.endsWith("\"")) {
            String str = elem.substring(1, elem.length() - 1);
            o = parseChars(str);
        } else if (elem.startsWith("'") && elem.endsWith("'")) {
            String str = elem.substring(1, elem.length() - 1);
            o = parseChars(str);
        } else if ("null".equals(elem) || "invalid".equals(elem)) {
            o = null;
        } else {
            if ("true".equals(elem)) {
                o = true;
            } else if ("false".equals(elem)) {
                o = false;
            } else if (elem.indexOf('.') >= 0) {
                // force double if . is found
                o = Double.parseDouble(elem);
            } else {
                // Integer where it fits, else Long
                long l = Long.parseLong(elem);
                o = (l == (int) l) ? Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            }
        }
        return o;
    }
    
    private static String toName(String elem) throws JSONException {
        if (elem.startsWith("\"") && elem.endsWith("\"")) {
            return (String) toObject(elem);
        } else if (elem.startsWith("'") && elem.endsWith("'")) {
            return (String) toObject(elem);
        }
        return elem;
    }
    
    private static Map<String, Object> _parseMap(ParseStatus ps) throws JSONException {
        Map<String, Object> rv = new HashMap<>();
        boolean first = true;
        while (!ps.isOver()) {
            String token = getNextToken(ps);
            if ("}".equals(token)) {
                // map is over
                break;
            }
            if (!first) {
                if (!",".equals(token)) {
                    throw new JSONException("Map parsing failed (index: " + ps.pos + "): " + ps.json);
                }
                token = getNextToken(ps);
            }
            first = false;
            String sep = getNextToken(ps);
            if (!":".equals(sep)) {
                throw new JSONException("Map parsing failed (index: " + ps.pos + "): " + ps.json);
            }

            rv.put(toName(token), parseValue(ps));
        }
        return rv;
    }
    
    private static List<Object> _parseArray(ParseStatus ps) throws JSONException {
        List<Object> rv = new ArrayList<Object>();
        boolean first = true;
        while (!ps.isOver()) {
            ps.mark();
            String token = getNextToken(ps);
            if ("]".equals(token)) {
                // array is over
                break;
            }
            if (first) {
                ps.rewind();
            }
            else if (!",".equals(token)) {
                throw new JSONException("Array parsing failed (index: " + ps.pos + "): " + ps.json);
            }
            first = false;
            rv.add(parseValue(ps));
        }
        return rv;
    }
    
    private static Object parseValue(ParseStatus ps) throws JSONException {
        String token = getNextToken(ps);
        if ("{".equals(token)) {
            return _parseMap(ps);
        }
        else if ("[".equals(token)) {
            return _parseArray(ps);
        }
        else {
            return toObject(token);
        }
    }
    
    /**
     * Basic JSON decoder
     */
    public static Object parse(String json) throws JSONException {
        return parseValue(new ParseStatus(json));
    }
    
    /**
     * Basic JSON map decoder
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseMap(String json) throws JSONException {
        return (Map<String, Object>) parseValue(new ParseStatus(json));
    }

    /**
     * Basic JSON array decoder
     */
    @SuppressWarnings("unchecked")
    public static List<Object> parseArray(String json) throws JSONException {
        return (List<Object>) parseValue(new ParseStatus(json));
    }

    /**
     * Utility class for parsing that leaves statuses and manages the parsing.
     */
    private static class ParseStatus {
        private String json;
        private int pos;
        private int mark;
        
        private ParseStatus(String json) {
            this.json = json;
            this.pos = 0;
            this.mark = -1;
        }
        
        private boolean isOver() {
            return pos >= json.length();
        }
        
        private boolean advance() {
            pos++;
            return !isOver();
        }
        
        private char current() {
            return json.charAt(pos);
        }
        
        private String getString(char delim) throws JSONException {
            int start = pos;
            boolean esc = false;
            while (advance()) {
                if (esc) {
                    esc = false;
                    continue;
                }
                char ch = current();
                if (ch == '\\') {
                    esc = true;
                    continue;
                }
                if (ch == delim) {
                    // end of the string, advance the parser
                    advance();
                    return json.substring(start, pos);
                }
            }
            throw new JSONException("Invalid json string (index " + start + "): " + json);
        }
        
        private String getNumber() {
            int start = pos;
            boolean dot = false;
            while (advance()) {
                char cur = current();
                // parse until enounter non-number char
                if (!dot && cur == '.') {
                    // allow only one dot, i.e. 1.2
                    dot = true;
                    continue;
                }
                if (!Character.isDigit(cur)) {
                    break;
                }
            }
            return json.substring(start, pos);
        }
        
        private String getName() {
            int start = pos;
            while (advance()) {
                char cur = current();
                // parse until encounter a char that is not a letter, digit or underscore
                if ((cur != '_') && !Character.isLetterOrDigit(cur)) {
                    break;
                }
            }
            return json.substring(start, pos);
        }
        
        private void mark() {
            mark = pos;
        }
    
        private void rewind() {
            if (mark >= 0) {
                pos = mark;
            }
        }
    }

    public static class JSONException extends Exception {
        
        /**
         * Serial version UID
         */
        private static final long serialVersionUID = 1L;

        public JSONException(String msg) {
            super(msg);
        }
        
        public JSONException(String msg, Throwable cause) {
            super(msg, cause);
        }
        
    }
    
    public static interface CustomObjectEncoder {
        public String encode(Object value);
    }
    
}
