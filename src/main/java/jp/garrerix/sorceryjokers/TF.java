/*
 * Static helpers for the game's text and drawing. They format and parse numbers, skip blanks,
 * strip quotes and parse a bracketed command of a name plus key=value parameters. They also draw
 * bitmaps unscaled, build a hex dump with a Shift_JIS-aware character column, test for half-width
 * characters, and clamp or wrap integers. No method keeps state: parseCommand passes values
 * through trimQuote, and dump builds each row with toHex and dumpchar.
 */
package jp.garrerix.sorceryjokers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class TF {

    /**
     * Pads non-negative values on the left with spaces to digit characters, so toStr(42, 5) gives
     * "   42"; negatives and values already digit wide come back unchanged, so toStr(-5, 3) gives
     * "-5".
     */
    public static String toStr(int value, int digit) {
        String buf = ""+value;
        if (value >= 0)
            for (int i=buf.length(); i<digit; i++)
                buf = " "+buf;
        return buf;
    };

    /**
     * Pads with zeros instead, so toStr0(7, 3) gives "007"; a negative value is not padded.
     */
    public static String toStr0(int value, int digit) {
        String buf = ""+value;
        if (value >= 0)
            for (int i=buf.length(); i<digit; i++)
                buf = "0"+buf;
        return buf;
    };

    /**
     * Emits exactly digit lowercase hex digits from the low end, dropping higher nibbles:
     * toHex(0x1f3, 2) gives "f3". The shift is arithmetic, so toHex(-1, 4) gives "ffff".
     */
    public static String toHex(int value, int digit) {
        byte [] str = new byte[digit];
        for (int i=digit-1; i >= 0 ; i--) {
            str[i] = (byte)((value & 0x0f)+0x30);
            if (str[i] > '9') str[i]+= 'a'-'0'-10;
            value >>= 4;
        }
        return new String(str);
    };

    /**
     * A "0x" prefix parses hex as a long cast to int, so "0xffffffff" yields -1; otherwise
     * decimal. Any failure, including null, "0x" alone or bad digits, returns 0.
     */
    public static int strToInt(String str) {
        try {
            if ((str.length() > 2) && ("0x".equals(str.substring(0, 2)))) {
                return (int)Long.parseLong(str.substring(2, str.length()), 16);
            }
            else {
                return Integer.valueOf(str);
            }
        } catch (Exception e) { }
        return 0;
    }

    /**
     * Hex text is read as an integer, so "0x10" gives 16.0; failure returns 0.
     */
    public static float strToFloat(String str) {
        try {
            if ((str.length() > 2) && ("0x".equals(str.substring(0, 2)))) {
                return (int)Long.parseLong(str.substring(2, str.length()), 16);
            }
            else {
                return Float.valueOf(str);
            }
        } catch (Exception e) { }
        return 0;
    }

    /**
     * Returns the first index at or after p that is not a space or tab, or the length.
     */
    public static int skipSpace(String str, int p) {
        for (int len = str.length(); p < len; p++) {
            char c = str.charAt(p);
            if (c != ' ' && c != '\t')
                break;
        }
        return p;
    }

    /**
     * Returns the first index at or after p holding a space or tab, or the length.
     */
    public static int skipWord(String str, int p) {
        for (int len = str.length(); p < len; p++) {
            char c = str.charAt(p);
            if (c == ' ' || c == '\t')
                break;
        }
        return p;
    }

    /**
     * Strips one enclosing pair of matching quotes: 'abc' becomes abc, while 'abc" or a lone quote
     * stays as is.
     */
    static String trimQuote(String str) {
        if (str != null) {
            int last = str.length()-1;
            if (last > 0) {
                char c1 = str.charAt(0);
                char c2 = str.charAt(last);
                if (c1 == c2 && (c1 == '\'' || c1 == '"'))
                    str = str.substring(1, last);
            }
        }
        return str;
    }

    /**
     * Parses text such as: wait time=500 msg="a b" fast] from p. Returns the index just past ']'
     * (or the length) with the name and parameters; valueless keys map to null and a repeated key
     * keeps its last value. Null str gives an empty name and map with p unchanged.
     */
    static Pair<Integer, Pair<String, Map<String, String>>> parseCommand(String str, int p) {
        String name = "";
        Map<String, String> params = new HashMap<String, String>();

        if (str != null) {
            for (int len = str.length(); p < len; p++) {
                char c = str.charAt(p);
                if (c != ' ' && c != '\t')
                    break;
            }
            int nameStart = p;
            int nameEnd = p;
            // This loop stops on ']' without consuming it, so the main loop meets it in state 0
            // and ends.
            for (int len = str.length(); p < len; p++) {
                char c = str.charAt(p);
                if (c == ' ' || c == '\t' || c == ']')
                    break;
            }
            if (p > nameStart) {
                nameEnd = p;

                name = str.substring(nameStart, nameEnd);
            }

            // States: 0 between parameters, 1 in a key, 2 after a key and blanks, 3 after '=', 4
            // in a plain value, 5 and 6 inside double or single quotes. p is advanced before the
            // switch, so the current character is at p-1.
            int s = 0;
            int start = p;
            String key = "";

            loop:
            while (p < str.length()) {
                char c = str.charAt(p++);

                switch (s) {
                    case 0:
                        if (c != ' ' && c != '\t') {
                            if (c == ']')
                                break loop;
                            start = p-1;
                            s = 1;
                        }
                        continue;
                    case 1:
                        if (c == ' ' || c == '\t' || c == '=' || c == ']') {
                            key = str.substring(start, p-1);
                            if (c == '=') {
                                start = p;
                                s = 3;
                            }
                            else if (c == ']' ) {
                                params.put(key, null);
                                key = "";
                                break loop;
                            }
                            else {
                                s = 2;
                            }
                        }
                        continue;
                    // After blanks a key may still take '=' (key = value); any other character
                    // starts a new key and stores the previous one with null.
                    case 2:
                        if (c == '=') {
                            start = p;
                            s = 3;
                        } else if (c == ']') {
                            params.put(key, null);
                            key = "";
                            break loop;
                        } else if (! (c == ' ' || c == '\t')) {
                            params.put(key, null);
                            key = "";
                            start = p-1;
                            s = 1;
                        }
                        continue;
                    case 3:
                        if (c == ' ' || c == '\t')
                            continue;
                        if (c == ']') {
                            params.put(key, null);
                            key = "";
                            break loop;
                        }
                        start = p-1;
                        s = 4;
                        // 値の先頭文字として続けて処理する
                        break;
                    case 4:
                        break;
                    case 5:
                        // Inside quotes blanks and ']' don't end the value; a backslash skips the
                        // next character but stays in the text.
                        if (c == '"') {
                            s = 4;
                        } else if (c=='\\') {
                            p++;
                        }
                        continue;
                    case 6:
                        if (c == '\'') {
                            s = 4;
                        } else if (c=='\\') {
                            p++;
                        }
                        continue;
                    default:
                        break loop;
                }

                // Only states 3 and 4 reach here; a quote enters the quoted state so text="a b"
                // keeps its blank and becomes a b after trimQuote.
                if (c != ' ' && c != '\t' && c != ']') {
                    if (c == '"') {
                        s = 5;
                    } else if (c == '\'') {
                        s = 6;
                    } else if (c == '\\') {
                        p++;
                    }
                    continue;
                }
                String value = str.substring(start, p - 1);
                value = trimQuote(value);
                params.put(key, value);
                key = "";

                if (c == ']')
                    break;
                s = 0;
            }

            // Input ran out mid-parameter: the value is stored without trimming quotes, and a bare
            // key with null.
            if (s == 1)
                key = str.substring(start, p);
            if (key.length() > 0) {
                params.put(key, s < 3 ? null : str.substring(start, p));
            }
        }
        return new Pair(p, new Pair(name, params));
    }

    /**
     * Draws the whole bitmap at (x, y) at its own pixel size.
     */
    public static void DrawBitmap(Canvas canvas, Bitmap bitmap, int x, int y) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(x, y, x+w, y+h), null);
    }

    /**
     * Rows hold 16 bytes: a 4-digit hex offset counted from p, the bytes in hex, then dumpchar's
     * text; b collects the current row.
     */
    public static String dump(byte[] buf, int p, int len) {
        byte [] b = new byte[16];
        String st = "";
        int col = 0;
        for (int off = 0 ; off < len ; off++, p++) {
            b[col] = buf[p];
            if (col == 0)
                st += toHex(off, 4) + " ";
            st += toHex(buf[p] & 0xff, 2) + " ";
            col++;
            col &= 0x0f;
            if (col == 0)
                st += dumpchar(b, 16) + "\n";
        }
        // A short last row gets three spaces per missing byte so its character column lines up.
        if (col != 0) {
            for (int j=col ; j<16 ; j++) {
                st += "   ";
            }
            st += dumpchar(b, col)+"\n";
        }
        return st;
    }

    /**
     * Shows printable ASCII as is, and a high byte with a byte after it as a two-byte Shift_JIS
     * character; other bytes, including a lead byte at the end, show as a dot.
     */
    public static String dumpchar(byte[] buf, int len) {
        String str = "";

        boolean yen = false;
        for (int i = 0; i < len ; i++) {
            // When yen is set, this byte was decoded with the previous one and is skipped.
            if (yen) {
                yen = false;
            } else  if (buf[i] >= 0x20 && buf[i] < 0x7f) {
                str += (char)buf[i];
            }
            /* SJIS 内の半角カナ */
            else if (buf[i] >= (byte)0xa0 && buf[i] <= (byte)0xdf) {
                // E.g. byte 0xb1 plus 0xfec0 gives U+FF71.
                str += (char)(0xfec0 + (buf[i] & 0xff));
            }
            /* SJIS 内の全角文字 */
            else if (buf[i] < 0 && i+1 < len) {
                try {
                    str += new String(buf, i, 2, "SJIS");
                    yen = true;
                } catch (Exception e) {
                    str += ".";
                }
            } else {
                str += ".";
            }
        }
        return str;
    };

    /**
     * True below 256 or from '｡' to 'ﾟ', except the symbols listed first.
     */
    static public boolean isHankaku(char c) {
        return (!((c == '´') || (c == '¨') || (c == '＼') || (c == '±') || (c == '×') || (c == '÷') || (c == '°') || (c == '￠') || (c == '￡') || (c == '§') || (c == '￢') || (c == '¶')))
                &&
                (c < 256
                        ||
                        ((c >= '｡') && (c <= 'ﾟ')));
    }

    /**
     * Clamps to 0..max: limit(12, 10) gives 10, limit(-3, 10) gives 0.
     */
    static public int limit(int val, int max) {
        if (val >= max) {
            return max;
        }
        else if (val < 0) {
            return 0;
        }
        else {
            return val;
        }
    }

    /**
     * Wraps by one period only: round(9, 8) gives 1, round(-1, 8) gives 7, but round(17, 8) gives
     * 9.
     */
    static public int round(int val, int roundSize) {
        if (val >= roundSize) {
            return val-roundSize;
        }
        else if (val < 0) {
            return val+roundSize;
        }
        else {
            return val;
        }
    }
}
