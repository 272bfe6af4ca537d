package com.cytenor.cli;

import com.cytenor.expression.q;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Writes JSON-RPC 2.0 responses and notifications to the output, one per line. A message
 * over the size limit is replaced by an error response or a truncation notice.
 */
final class JsonReporter {

    private final PrintStream out;

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    private static final long[] longKeys;
    private static final Integer[] intCache;

    // Unpacks two length-prefixed string tables and the table of encoded integer constants.
    static {
        try {
            String[] strings = new String[44];
            int count = 0;
            String packed = "R=\u009d)\u00aen\u0007_\u00e9\u0082k2\u00ff\u00d8\u0003\u00b2!3\u0002R\u00e3\u0006f?\u00a2~\u00b7!\u0006\u00f5.\u00d0\\\u00f9e\u0006\u0000j|\u00d2?h'\u00dfr\u0095\u00d7Q\u0014*c-\u00e7\u0092\u0004\u00be\u00fba\"A\u00fe\u00ff:{\u0081\u007f\u000b\u00fb^\u00c5\u00a7\u0087sk7\u0085\u008f\u00da5\"\u00e0@\u0010\u0005\u00ed\u00ea$\u00bej\u00d7\u00bd\u0085\u00037\u001c\u00e2\u00d1\u0008W\u0007,\u00c1\u00ecn\u00ff_a\u0003\u00e8Ix\u0002X\u0010\u0005\u0016\u00daX-\u00d7\u0004\u00b4\u00da\u00dc\u0099\u0007J\u0019\u00db\u00bc\u0095\u00ac[\r\r|\u0014gyy\u0002\u00e8\u00b2j\u00c8\u008c\u0016\u0004L&4\u00cd\u0005/\u00ef\u007f\u008b3\u0004Db\u00c2\u008e\u0007h4\u009f\u0019\u001d\u0018J\u000e\u000eJ\u00f4\u00aa\u0084\u00b3\u000c\u00c7\u00d8]h\u0082\u001f\u00df\u0006\u0096&G@\u00efH\u0006\u001c\u00a3\u00ae}\u0016\u00d0\u000ek\u0015\u00e0Q3\u009c/F\u0083Q\u0097\u00c3\u009b'\u000c_\u00a5\u00b6\u001fl\u001b\u00edW\u0082\u00e1\u00b3A\u000e\u00ee\u0013\u0080\u00fc\u00ac\u008a\u001d#wh\u001b\u00b3Z\u00b6\u000ei\u00fept\u00b4a\u00ec\u00f9\u00fb\u00a6\u0098=z\u00f8\u0005h\u009dP\u0018\u00b0\u0005I\\t 4\r(\u0018(\u000e\u00df&\u0095H\u001d7\u001a\\\u009c\u0008Rhzs-\u00c1+\u00fc\u000f\u0088_Lu5\u00bb<\u001e\u0018\u00b0\u009eF\u00e9!\u00dd\u0005\u007f!uRr\u0005~gU\u009av\u0008H\u00f3C\u00f70\u001f\u008f\u00a0\u0007}\u0012eDk\u0004\u008f\u0005\u008e\u0000\\\u00f3\u00a4\u000e<\u008bU\u00bf\u00a4\u009b\u009c(\u00dc\u0000+\u00b8\u0086R\"\u000cK\u0006\u0010\u00f8Q\u00b4\u00f9\u0018\u00d6O\u00047\u0004<\u00f1\u001e?K\u0097\u0005w9\u008e\u00b1\u00f9\u000b\u00847\u000f}\u0089ZQ\u0006g\u0093y\u00f6(\u009e\u0006ON\u00c4\u00c0[g";
            int packedLength = packed.length();
            int entryLength = 6;
            int key = 78;
            int pos = -1;
            boolean secondTable = false;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + entryLength).toCharArray();
                int n = 0;
                do {
                    int mix;
                    switch (n % 7) {
                        case 0: mix = 52; break;
                        case 1: mix = 63; break;
                        case 2: mix = 32; break;
                        case 3: mix = 69; break;
                        case 4: mix = 17; break;
                        case 5: mix = 110; break;
                        default: mix = 100; break;
                    }
                    chars[n] = (char) (chars[n] ^ (key ^ mix));
                    n++;
                } while (n < chars.length);
                strings[count++] = new String(chars).intern();
                pos += entryLength;
                if (pos < packedLength) {
                    entryLength = packed.charAt(pos);
                    continue;
                }
                if (secondTable) {
                    break;
                }
                secondTable = true;
                packed = "A9\u0005\u00c8\u00f86\u00dc\u00cc\u0012\u00a3\u00c4 \u00a6\r\u00c2\u0081\u00d9$\u00b4b#\u009c\u001d\u0008\u009b\u00d3VZ\u001f\u00da\u00e9\u00cf\u001d?\u00c8K\u00c7a\u0090k*\u00b4\u00c2\u0080%\u00ad&\u00bb\u00e5\u0088\u00f1\u0095\u008e:\u00e9^\u00ad\"\u0010\u00a6'\u0082s\u00af\u00e8a.\u00eb3\u0000 \u008f\u00ce\u00e1\u008f\u00d3\u0006\u001b\u00a2FT\u00f0ul\u00de\u008b\u00cb\u0097\u00cc\"\u00fc\u00c36 y\u008b\u00f7\"\u0019>";
                packedLength = packed.length();
                entryLength = 28;
                key = 96;
                pos = -1;
            }
            encodedStrings = strings;
            decodedStrings = new String[44];

            long longMask = 8350152762565613100L;
            long[] longs = new long[3];
            int index = 0;
            String packedLongs = "#\u001a\u0088\u00b1jh]yZ\u009bx\u00e0\u00bb\u00ca\u0082fJ\u00fby\u00b2\u0002o\u0080u";
            int packedLongsLength = packedLongs.length();
            int offset = 0;
            do {
                byte[] bytes = packedLongs.substring(offset, offset + 8).getBytes("ISO-8859-1");
                offset += 8;
                longs[index++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ longMask;
            } while (offset < packedLongsLength);
            longKeys = longs;
            intCache = new Integer[3];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    JsonReporter(PrintStream out) {
        this.out = Objects.requireNonNull(out, decodeString(8613, -18234));
    }

    synchronized void report(JsonNode id, JsonNode result) {
        ObjectNode response = newResponseNode(8852821403080410L);
        response.put(decodeString(8612, -12750), decodeString(8615, -8100));
        response.set(decodeString(8614, 30144), id == null ? nullNodeMapper(12835511558852743L).nullNode() : id.deepCopy());
        response.set(decodeString(8609, 32706), Objects.requireNonNull(result, decodeString(8608, 12531)));
        if (emitResponse(this, response, 22308310673421644L)) {
            return;
        }
        ObjectNode data = newErrorDataNode(8852821403080410L);
        data.put(decodeString(8611, 8105), decodeString(8610, 28897));
        reportError(this, id, decodeInt(3050, 5835322629571971498L), decodeString(8621, 12645), data, 18363081402497118L);
    }

    synchronized void report(JsonNode id, int code, String message, JsonNode data) {
        ObjectNode response = newErrorResponseNode(8852821403080410L);
        response.put(decodeString(8620, 31989), decodeString(8623, -4745));
        response.set(decodeString(8622, -12780), id == null ? errorNullNodeMapper(12835511558852743L).nullNode() : id.deepCopy());
        ObjectNode error = response.putObject(decodeString(8617, -2008));
        error.put(decodeString(8616, 4859), code);
        error.put(decodeString(8619, -25364), Objects.requireNonNullElse(message, decodeString(8618, -20883)));
        if (data != null && !data.isNull()) {
            error.set(decodeString(8629, 32667), data);
        }
        if (!emitErrorResponse(this, response, 22308310673421644L)) {
            ObjectNode fallback = newInternalErrorNode(8852821403080410L);
            fallback.put(decodeString(8620, 31989), decodeString(8623, -4745));
            fallback.putNull(decodeString(8622, -12780));
            ObjectNode internalError = fallback.putObject(decodeString(8628, 20628));
            internalError.put(decodeString(8631, 23613), decodeInt(22190, 2988924856110503151L));
            internalError.put(decodeString(8630, 19113), decodeString(8625, -20071));
            emitInternalError(this, fallback, 22378735419593355L);
        }
    }

    synchronized void recordEvent(String kind, ObjectNode data) {
        ObjectNode notification = newNotificationNode(8852821403080410L);
        notification.put(decodeString(8620, 31989), decodeString(8623, -4745));
        notification.put(decodeString(8624, -4547), kind);
        notification.set(decodeString(8627, -13265), data);
        if (emitNotification(this, notification, 22308310673421644L)) {
            return;
        }
        logMessage(this, kind, data, 22497847102268461L);
    }

    private void logEvent(String event, ObjectNode data) {
        ObjectNode warning = newWarningNode(8852821403080410L);
        String kind = decodeString(8626, 29396);
        if (event.equals(decodeString(8637, -31943)) || event.equals(decodeString(8636, 26182))) {
            kind = decodeString(8639, 26829);
            if (data.path(decodeString(8638, -15733)).isTextual()) {
                warning.set(decodeString(8633, -6708), data.path(decodeString(8633, -6708)).deepCopy());
            }
        } else if (event.equals(decodeString(8632, 14418)) || event.equals(decodeString(8635, -5417))) {
            kind = decodeString(8634, 13675);
            if (data.path(decodeString(8581, 8029)).isTextual()) {
                warning.set(decodeString(8580, -3345), data.path(decodeString(8580, -3345)).deepCopy());
            }
        } else {
            if (data.path(decodeString(8633, -6708)).isTextual()) {
                warning.set(decodeString(8633, -6708), data.path(decodeString(8633, -6708)).deepCopy());
            }
            if (data.path(decodeString(8580, -3345)).isTextual()) {
                warning.set(decodeString(8580, -3345), data.path(decodeString(8580, -3345)).deepCopy());
            }
        }
        warning.put(decodeString(8583, -2480), decodeString(8582, 12703));
        warning.put(decodeString(8577, -32501), event);
        warning.put(decodeString(8630, 19113), decodeString(8576, -25071) + event + decodeString(8579, -7141));
        ObjectNode notice = newNoticeNode(8852821403080410L);
        notice.put(decodeString(8620, 31989), decodeString(8623, -4745));
        notice.put(decodeString(8578, 22336), kind);
        notice.set(decodeString(8589, -23670), warning);
        emitNotice(this, notice, 22378735419593355L);
    }

    private boolean emit(JsonNode node) {
        try {
            String json = writerMapper(12835511558852743L).writeValueAsString(node);
            if (json.length() <= decodeInt(21531, 4114823312289814105L)) {
                outStream(this, 22581139903939637L).println(json);
                outFlush(this, 22581139903939637L).flush();
                if (checkStream(this, 22581139903939637L).checkError()) {
                    throw new IllegalStateException(decodeString(8588, -14316));
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            flushStreamOnError(this, 22581139903939637L).flush();
            throw new IllegalStateException(decodeString(8591, -24942), e);
        }
    }

    private void emitOrFail(JsonNode node) {
        if (!emitStrict(this, node, 22308310673421644L)) {
            throw new IllegalStateException(decodeString(8590, -19493));
        }
    }

    private static String decodeString(int key, int mask) {
        int slot = (key ^ 0x21a5) & 0xFFFF;
        String cached = decodedStrings[slot];
        if (cached == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int k1;
            switch (chars[0] & 0xFF) {
                case 0: k1 = 0x99; break;
                case 1: k1 = 0xdd; break;
                case 2: k1 = 0xa2; break;
                case 3: k1 = 0xae; break;
                case 4: k1 = 0x8e; break;
                case 5: k1 = 0xfd; break;
                case 6: k1 = 0x33; break;
                case 7: k1 = 0x2f; break;
                case 8: k1 = 0x35; break;
                case 9: k1 = 0x50; break;
                case 10: k1 = 0xa6; break;
                case 11: k1 = 0x88; break;
                case 12: k1 = 0x12; break;
                case 13: k1 = 0xee; break;
                case 14: k1 = 0xb4; break;
                case 15: k1 = 0x26; break;
                case 16: k1 = 0x4c; break;
                case 17: k1 = 0x60; break;
                case 18: k1 = 0x2a; break;
                case 19: k1 = 0x6d; break;
                case 20: k1 = 0x37; break;
                case 21: k1 = 0xc1; break;
                case 22: k1 = 0xbd; break;
                case 23: k1 = 0xa3; break;
                case 24: k1 = 0x43; break;
                case 25: k1 = 0xcb; break;
                case 26: k1 = 0xfe; break;
                case 27: k1 = 0x67; break;
                case 28: k1 = 0x54; break;
                case 29: k1 = 0xd0; break;
                case 30: k1 = 0x04; break;
                case 31: k1 = 0xc3; break;
                case 32: k1 = 0x21; break;
                case 33: k1 = 0xdf; break;
                case 34: k1 = 0xc9; break;
                case 35: k1 = 0x52; break;
                case 36: k1 = 0xd3; break;
                case 37: k1 = 0xe3; break;
                case 38: k1 = 0x8a; break;
                case 39: k1 = 0x18; break;
                case 40: k1 = 0x7f; break;
                case 41: k1 = 0xc7; break;
                case 42: k1 = 0x90; break;
                case 43: k1 = 0xf3; break;
                case 44: k1 = 0x22; break;
                case 45: k1 = 0x25; break;
                case 46: k1 = 0x3c; break;
                case 47: k1 = 0x02; break;
                case 48: k1 = 0x8f; break;
                case 49: k1 = 0x58; break;
                case 50: k1 = 0x0f; break;
                case 51: k1 = 0x8c; break;
                case 52: k1 = 0xcc; break;
                case 53: k1 = 0x45; break;
                case 54: k1 = 0x49; break;
                case 55: k1 = 0x59; break;
                case 56: k1 = 0xe1; break;
                case 57: k1 = 0x2c; break;
                case 58: k1 = 0x24; break;
                case 59: k1 = 0xdc; break;
                case 60: k1 = 0xb7; break;
                case 61: k1 = 0xc8; break;
                case 62: k1 = 0xe0; break;
                case 63: k1 = 0xe8; break;
                case 64: k1 = 0x7e; break;
                case 65: k1 = 0x93; break;
                case 66: k1 = 0x08; break;
                case 67: k1 = 0x47; break;
                case 68: k1 = 0x20; break;
                case 69: k1 = 0x14; break;
                case 70: k1 = 0x09; break;
                case 71: k1 = 0x2e; break;
                case 72: k1 = 0xc6; break;
                case 73: k1 = 0x82; break;
                case 74: k1 = 0x92; break;
                case 75: k1 = 0xf9; break;
                case 76: k1 = 0x0c; break;
                case 77: k1 = 0xfa; break;
                case 78: k1 = 0x9e; break;
                case 79: k1 = 0x74; break;
                case 80: k1 = 0x69; break;
                case 81: k1 = 0x46; break;
                case 82: k1 = 0x30; break;
                case 83: k1 = 0x81; break;
                case 84: k1 = 0xeb; break;
                case 85: k1 = 0x64; break;
                case 86: k1 = 0xb9; break;
                case 87: k1 = 0x8b; break;
                case 88: k1 = 0x63; break;
                case 89: k1 = 0xc0; break;
                case 90: k1 = 0x11; break;
                case 91: k1 = 0x32; break;
                case 92: k1 = 0x7d; break;
                case 93: k1 = 0xf7; break;
                case 94: k1 = 0x4a; break;
                case 95: k1 = 0x6e; break;
                case 96: k1 = 0xe6; break;
                case 97: k1 = 0x76; break;
                case 98: k1 = 0x79; break;
                case 99: k1 = 0xff; break;
                case 100: k1 = 0xe4; break;
                case 101: k1 = 0x9b; break;
                case 102: k1 = 0x19; break;
                case 103: k1 = 0xd8; break;
                case 104: k1 = 0xac; break;
                case 105: k1 = 0x80; break;
                case 106: k1 = 0x89; break;
                case 107: k1 = 0x94; break;
                case 108: k1 = 0x1f; break;
                case 109: k1 = 0x44; break;
                case 110: k1 = 0x06; break;
                case 111: k1 = 0xfb; break;
                case 112: k1 = 0xbf; break;
                case 113: k1 = 0x98; break;
                case 114: k1 = 0x91; break;
                case 115: k1 = 0x1d; break;
                case 116: k1 = 0x5c; break;
                case 117: k1 = 0x86; break;
                case 118: k1 = 0xca; break;
                case 119: k1 = 0x4b; break;
                case 120: k1 = 0xb8; break;
                case 121: k1 = 0x5d; break;
                case 122: k1 = 0xa1; break;
                case 123: k1 = 0xef; break;
                case 124: k1 = 0xec; break;
                case 125: k1 = 0x71; break;
                case 126: k1 = 0x34; break;
                case 127: k1 = 0x38; break;
                case 128: k1 = 0x17; break;
                case 129: k1 = 0x28; break;
                case 130: k1 = 0x51; break;
                case 131: k1 = 0x84; break;
                case 132: k1 = 0x3b; break;
                case 133: k1 = 0xe2; break;
                case 134: k1 = 0x96; break;
                case 135: k1 = 0x3e; break;
                case 136: k1 = 0x3f; break;
                case 137: k1 = 0xb1; break;
                case 138: k1 = 0xed; break;
                case 139: k1 = 0x0b; break;
                case 140: k1 = 0x03; break;
                case 141: k1 = 0x4f; break;
                case 142: k1 = 0xc5; break;
                case 143: k1 = 0xf6; break;
                case 144: k1 = 0x10; break;
                case 145: k1 = 0xa9; break;
                case 146: k1 = 0xd7; break;
                case 147: k1 = 0xb5; break;
                case 148: k1 = 0x5f; break;
                case 149: k1 = 0x6a; break;
                case 150: k1 = 0xbb; break;
                case 151: k1 = 0x77; break;
                case 152: k1 = 0xe9; break;
                case 153: k1 = 0xb6; break;
                case 154: k1 = 0x41; break;
                case 155: k1 = 0x9c; break;
                case 156: k1 = 0x66; break;
                case 157: k1 = 0xa5; break;
                case 158: k1 = 0x56; break;
                case 159: k1 = 0x7c; break;
                case 160: k1 = 0x01; break;
                case 161: k1 = 0xba; break;
                case 162: k1 = 0x48; break;
                case 163: k1 = 0xd4; break;
                case 164: k1 = 0x78; break;
                case 165: k1 = 0x0a; break;
                case 166: k1 = 0x6f; break;
                case 167: k1 = 0xa7; break;
                case 168: k1 = 0xa8; break;
                case 169: k1 = 0x68; break;
                case 170: k1 = 0x23; break;
                case 171: k1 = 0x61; break;
                case 172: k1 = 0x53; break;
                case 173: k1 = 0xb2; break;
                case 174: k1 = 0xcd; break;
                case 175: k1 = 0x0e; break;
                case 176: k1 = 0xd1; break;
                case 177: k1 = 0xad; break;
                case 178: k1 = 0x13; break;
                case 179: k1 = 0x42; break;
                case 180: k1 = 0x2d; break;
                case 181: k1 = 0x83; break;
                case 182: k1 = 0x75; break;
                case 183: k1 = 0x1c; break;
                case 184: k1 = 0x9a; break;
                case 185: k1 = 0x70; break;
                case 186: k1 = 0x36; break;
                case 187: k1 = 0x0d; break;
                case 188: k1 = 0x27; break;
                case 189: k1 = 0x16; break;
                case 190: k1 = 0x1b; break;
                case 191: k1 = 0xd2; break;
                case 192: k1 = 0xe7; break;
                case 193: k1 = 0xfc; break;
                case 194: k1 = 0xc4; break;
                case 195: k1 = 0xa4; break;
                case 196: k1 = 0x29; break;
                case 197: k1 = 0x9f; break;
                case 198: k1 = 0x5b; break;
                case 199: k1 = 0x1e; break;
                case 200: k1 = 0x62; break;
                case 201: k1 = 0x5e; break;
                case 202: k1 = 0x39; break;
                case 203: k1 = 0x15; break;
                case 204: k1 = 0xd5; break;
                case 205: k1 = 0x57; break;
                case 206: k1 = 0x4e; break;
                case 207: k1 = 0xdb; break;
                case 208: k1 = 0x95; break;
                case 209: k1 = 0xc2; break;
                case 210: k1 = 0xe5; break;
                case 211: k1 = 0x72; break;
                case 212: k1 = 0xd9; break;
                case 213: k1 = 0xda; break;
                case 214: k1 = 0x55; break;
                case 215: k1 = 0x3d; break;
                case 216: k1 = 0x6b; break;
                case 217: k1 = 0x40; break;
                case 218: k1 = 0x8d; break;
                case 219: k1 = 0x00; break;
                case 220: k1 = 0x1a; break;
                case 221: k1 = 0xf4; break;
                case 222: k1 = 0xf8; break;
                case 223: k1 = 0xb0; break;
                case 224: k1 = 0x2b; break;
                case 225: k1 = 0x7b; break;
                case 226: k1 = 0x65; break;
                case 227: k1 = 0x5a; break;
                case 228: k1 = 0xab; break;
                case 229: k1 = 0x6c; break;
                case 230: k1 = 0xcf; break;
                case 231: k1 = 0x87; break;
                case 232: k1 = 0xf5; break;
                case 233: k1 = 0x07; break;
                case 234: k1 = 0x05; break;
                case 235: k1 = 0xaf; break;
                case 236: k1 = 0xbc; break;
                case 237: k1 = 0xce; break;
                case 238: k1 = 0xf2; break;
                case 239: k1 = 0xb3; break;
                case 240: k1 = 0x4d; break;
                case 241: k1 = 0xd6; break;
                case 242: k1 = 0xea; break;
                case 243: k1 = 0x3a; break;
                case 244: k1 = 0x7a; break;
                case 245: k1 = 0xaa; break;
                case 246: k1 = 0xa0; break;
                case 247: k1 = 0xbe; break;
                case 248: k1 = 0xf1; break;
                case 249: k1 = 0x31; break;
                case 250: k1 = 0xde; break;
                case 251: k1 = 0x73; break;
                case 252: k1 = 0x9d; break;
                case 253: k1 = 0x97; break;
                case 254: k1 = 0xf0; break;
                default: k1 = 0x85; break;
            }
            int k2 = (mask & 0xFF) - k1;
            if (k2 < 0) k2 += 256;
            int k3 = ((mask & 0xFFFF) >>> 8) - k1;
            if (k3 < 0) k3 += 256;
            // Even and odd positions use separate rolling keys fed by the decoded characters.
            for (int n = 0; n < chars.length; n++) {
                if (n % 2 == 0) {
                    chars[n] = (char) (chars[n] ^ k2);
                    k2 = ((k2 >>> 3 | k2 << 5) ^ chars[n]) & 0xff;
                } else {
                    chars[n] = (char) (chars[n] ^ k3);
                    k3 = ((k3 >>> 3 | k3 << 5) ^ chars[n]) & 0xff;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
            return decodedStrings[slot];
        }
        return cached;
    }

    private static int decodeInt(int key, long mask) {
        int slot = key ^ (int) (mask & 0x7FFF) ^ 0x240;
        Integer cached = intCache[slot];
        if (cached == null) {
            int value = (int) longKeys[slot] ^ (int) mask;
            intCache[slot] = value;
            cached = value;
        }
        return cached;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the dynamic call site kept in the given cell, caching either the site or the linkage failure.
    private static CallSite linkSite(int cell, MethodType type) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (CallSite) linked.get();
    }

    private static ObjectNode newResponseNode(long token) {
        try {
            return (ObjectNode) linkSite(0, nodeFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(q.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType nodeFromLongType() {
        return MethodType.methodType(ObjectNode.class, long.class);
    }

    private static ObjectMapper nullNodeMapper(long token) {
        try {
            return (ObjectMapper) linkSite(2, mapperFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType mapperFromLongType() {
        return MethodType.methodType(ObjectMapper.class, long.class);
    }

    private static boolean emitResponse(Object reporter, Object node, long token) {
        try {
            return (boolean) linkSite(3, emitType()).getTarget().invokeExact(reporter, node, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType emitType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class, long.class);
    }

    private static ObjectNode newErrorDataNode(long token) {
        try {
            return (ObjectNode) linkSite(4, nodeFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void reportError(Object reporter, Object id, int code, Object message, Object data, long token) {
        try {
            linkSite(5, reportErrorType()).getTarget().invokeExact(reporter, id, code, message, data, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType reportErrorType() {
        return MethodType.methodType(void.class, Object.class, Object.class, int.class, Object.class, Object.class, long.class);
    }

    private static ObjectNode newErrorResponseNode(long token) {
        try {
            return (ObjectNode) linkSite(6, nodeFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ObjectMapper errorNullNodeMapper(long token) {
        try {
            return (ObjectMapper) linkSite(7, mapperFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean emitErrorResponse(Object reporter, Object node, long token) {
        try {
            return (boolean) linkSite(8, emitType()).getTarget().invokeExact(reporter, node, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ObjectNode newInternalErrorNode(long token) {
        try {
            return (ObjectNode) linkSite(9, nodeFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void emitInternalError(Object reporter, Object node, long token) {
        try {
            linkSite(10, emitOrFailType()).getTarget().invokeExact(reporter, node, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType emitOrFailType() {
        return MethodType.methodType(void.class, Object.class, Object.class, long.class);
    }

    private static ObjectNode newNotificationNode(long token) {
        try {
            return (ObjectNode) linkSite(11, nodeFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean emitNotification(Object reporter, Object node, long token) {
        try {
            return (boolean) linkSite(12, emitType()).getTarget().invokeExact(reporter, node, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void logMessage(Object reporter, Object kind, Object data, long token) {
        try {
            linkSite(13, logMessageType()).getTarget().invokeExact(reporter, kind, data, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType logMessageType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class, long.class);
    }

    private static ObjectNode newWarningNode(long token) {
        try {
            return (ObjectNode) linkSite(14, nodeFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ObjectNode newNoticeNode(long token) {
        try {
            return (ObjectNode) linkSite(15, nodeFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void emitNotice(Object reporter, Object notice, long token) {
        try {
            linkSite(16, emitOrFailType()).getTarget().invokeExact(reporter, notice, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ObjectMapper writerMapper(long token) {
        try {
            return (ObjectMapper) linkSite(17, mapperFromLongType()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static PrintStream outStream(Object reporter, long token) {
        try {
            return (PrintStream) linkSite(18, streamType()).getTarget().invokeExact(reporter, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType streamType() {
        return MethodType.methodType(PrintStream.class, Object.class, long.class);
    }

    private static PrintStream outFlush(Object reporter, long token) {
        try {
            return (PrintStream) linkSite(19, streamType()).getTarget().invokeExact(reporter, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static PrintStream checkStream(Object reporter, long token) {
        try {
            return (PrintStream) linkSite(20, streamType()).getTarget().invokeExact(reporter, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static PrintStream flushStreamOnError(Object reporter, long token) {
        try {
            return (PrintStream) linkSite(21, streamType()).getTarget().invokeExact(reporter, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean emitStrict(Object reporter, Object node, long token) {
        try {
            return (boolean) linkSite(22, emitType()).getTarget().invokeExact(reporter, node, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);

        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError copy = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) copy = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) copy = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) copy = new NoSuchFieldError(error.getMessage());
            copy.initCause(error.getCause() == null ? error : error.getCause());
            return copy;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
