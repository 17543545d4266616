package com.jetbrains.codeWithMe.jsonlookup;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Joins certificate byte arrays into one buffer with a fixed trailing suffix. It also carries a
 * per-instance revocation flag.
 */
public class CertificatePathBuilder {

    /**
     * Being static and final, this is fixed once when the class loads and shared by all instances.
     */
    private static final String marker;

    /**
     * Fixed when an instance is constructed and cannot change afterwards.
     */
    private final boolean revocationEnabled;

    /**
     * Joins the certificates in the collection's iteration order, then appends one fixed suffix.
     * An empty collection yields the suffix alone. A null element makes write throw
     * NullPointerException, which escapes uncaught because only IOException is handled.
     */
    private static byte[] concatenate(final Collection<byte[]> certificates) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            for (final byte[] certificate : certificates) {
                buffer.write(certificate);
            }

            // All three arguments are constant expressions, so every call resolves to the same
            // slot. The decode runs on the first call only and later calls read the cache.
            final String string = decodeString(-446293350 + -(char) -10873, 446293350 + (char) -13060, (int) 42877104877791L);
            // The suffix is written as UTF-8 bytes. Any non-ASCII text therefore adds more bytes
            // than it has chars.
            final byte[] suffix = string.getBytes(StandardCharsets.UTF_8);
            buffer.write(suffix);

            return buffer.toByteArray();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the same instance it receives, with no copy or wrapping.
     */
    private static Exception identity(final Exception parameter) {
        return parameter;
    }

    // Decodes the table entry selected by the keys and caches the result.
    private static String decodeString(int keyHigh, int keyLow, int offset) {
        // Only the low 16 bits survive the mask, so the slot is always 0 to 65535. Any caller's
        // key triple must land on an index that exists in encodedStrings, otherwise this throws
        // ArrayIndexOutOfBoundsException before anything is cached.
        final int size = (keyHigh ^ offset ^ 0xffffb5dd) & 65535;
        // This check-then-store is not synchronized, so concurrent first calls for one slot may
        // each decode and store. Both compute the same chars from the same entry, so the stored
        // text is equal either way.
        if (decodedStrings[size] == null) {
            // The first char picks the key position and is also decoded by the loop below, so it
            // is part of the output. An empty entry throws StringIndexOutOfBoundsException or
            // ArrayIndexOutOfBoundsException at chars[0] instead of giving an empty string. A null
            // entry throws NullPointerException.
            char[] chars = encodedStrings[size].toCharArray();
            int keyPosition;
            // Only the low byte of the first char selects a case, so values 0 to 255 are the only
            // inputs. Byte 255 has no case of its own and reaches the default branch.
            switch (chars[0] & 0xff) {
                case 0:
                    keyPosition = 158;
                    break;
                case 1:
                    keyPosition = 175;
                    break;
                case 2:
                    keyPosition = 249;
                    break;
                case 3:
                    keyPosition = 218;
                    break;
                case 4:
                    keyPosition = 203;
                    break;
                case 5:
                    keyPosition = 20;
                    break;
                case 6:
                    keyPosition = 215;
                    break;
                case 7:
                    keyPosition = 244;
                    break;
                case 8:
                    keyPosition = 59;
                    break;
                case 9:
                    keyPosition = 200;
                    break;
                case 10:
                    keyPosition = 74;
                    break;
                case 11:
                    keyPosition = 7;
                    break;
                case 12:
                    keyPosition = 159;
                    break;
                case 13:
                    keyPosition = 216;
                    break;
                case 14:
                    keyPosition = 68;
                    break;
                case 15:
                    keyPosition = 254;
                    break;
                case 16:
                    keyPosition = 60;
                    break;
                case 17:
                    keyPosition = 4;
                    break;
                case 18:
                    keyPosition = 16;
                    break;
                case 19:
                    keyPosition = 207;
                    break;
                case 20:
                    keyPosition = 95;
                    break;
                case 21:
                    keyPosition = 19;
                    break;
                case 22:
                    keyPosition = 197;
                    break;
                case 23:
                    keyPosition = 123;
                    break;
                case 24:
                    keyPosition = 81;
                    break;
                case 25:
                    keyPosition = 85;
                    break;
                case 26:
                    keyPosition = 49;
                    break;
                case 27:
                    keyPosition = 31;
                    break;
                case 28:
                    keyPosition = 204;
                    break;
                case 29:
                    keyPosition = 62;
                    break;
                case 30:
                    keyPosition = 65;
                    break;
                case 31:
                    keyPosition = 118;
                    break;
                case 32:
                    keyPosition = 142;
                    break;
                case 33:
                    keyPosition = 25;
                    break;
                case 34:
                    keyPosition = 32;
                    break;
                case 35:
                    keyPosition = 5;
                    break;
                case 36:
                    keyPosition = 10;
                    break;
                case 37:
                    keyPosition = 202;
                    break;
                case 38:
                    keyPosition = 121;
                    break;
                case 39:
                    keyPosition = 27;
                    break;
                case 40:
                    keyPosition = 55;
                    break;
                case 41:
                    keyPosition = 149;
                    break;
                case 42:
                    keyPosition = 42;
                    break;
                case 43:
                    keyPosition = 188;
                    break;
                case 44:
                    keyPosition = 108;
                    break;
                case 45:
                    keyPosition = 146;
                    break;
                case 46:
                    keyPosition = 8;
                    break;
                case 47:
                    keyPosition = 223;
                    break;
                case 48:
                    keyPosition = 3;
                    break;
                case 49:
                    keyPosition = 189;
                    break;
                case 50:
                    keyPosition = 114;
                    break;
                case 51:
                    keyPosition = 29;
                    break;
                case 52:
                    keyPosition = 154;
                    break;
                case 53:
                    keyPosition = 33;
                    break;
                case 54:
                    keyPosition = 248;
                    break;
                case 55:
                    keyPosition = 144;
                    break;
                case 56:
                    keyPosition = 70;
                    break;
                case 57:
                    keyPosition = 191;
                    break;
                case 58:
                    keyPosition = 187;
                    break;
                case 59:
                    keyPosition = 41;
                    break;
                case 60:
                    keyPosition = 156;
                    break;
                case 61:
                    keyPosition = 112;
                    break;
                case 62:
                    keyPosition = 192;
                    break;
                case 63:
                    keyPosition = 92;
                    break;
                case 64:
                    keyPosition = 61;
                    break;
                case 65:
                    keyPosition = 67;
                    break;
                case 66:
                    keyPosition = 96;
                    break;
                case 67:
                    keyPosition = 181;
                    break;
                case 68:
                    keyPosition = 135;
                    break;
                case 69:
                    keyPosition = 198;
                    break;
                case 70:
                    keyPosition = 240;
                    break;
                case 71:
                    keyPosition = 170;
                    break;
                case 72:
                    keyPosition = 237;
                    break;
                case 73:
                    keyPosition = 147;
                    break;
                case 74:
                    keyPosition = 43;
                    break;
                case 75:
                    keyPosition = 228;
                    break;
                case 76:
                    keyPosition = 182;
                    break;
                case 77:
                    keyPosition = 73;
                    break;
                case 78:
                    keyPosition = 128;
                    break;
                case 79:
                    keyPosition = 169;
                    break;
                case 80:
                    keyPosition = 213;
                    break;
                case 81:
                    keyPosition = 165;
                    break;
                case 82:
                    keyPosition = 205;
                    break;
                case 83:
                    keyPosition = 86;
                    break;
                case 84:
                    keyPosition = 51;
                    break;
                case 85:
                    keyPosition = 30;
                    break;
                case 86:
                    keyPosition = 208;
                    break;
                case 87:
                    keyPosition = 245;
                    break;
                case 88:
                    keyPosition = 88;
                    break;
                case 89:
                    keyPosition = 229;
                    break;
                case 90:
                    keyPosition = 40;
                    break;
                case 91:
                    keyPosition = 164;
                    break;
                case 92:
                    keyPosition = 225;
                    break;
                case 93:
                    keyPosition = 116;
                    break;
                case 94:
                    keyPosition = 134;
                    break;
                case 95:
                    keyPosition = 78;
                    break;
                case 96:
                    keyPosition = 224;
                    break;
                case 97:
                    keyPosition = 0;
                    break;
                case 98:
                    keyPosition = 148;
                    break;
                case 99:
                    keyPosition = 36;
                    break;
                case 100:
                    keyPosition = 163;
                    break;
                case 101:
                    keyPosition = 177;
                    break;
                case 102:
                    keyPosition = 161;
                    break;
                case 103:
                    keyPosition = 184;
                    break;
                case 104:
                    keyPosition = 46;
                    break;
                case 105:
                    keyPosition = 183;
                    break;
                case 106:
                    keyPosition = 220;
                    break;
                case 107:
                    keyPosition = 26;
                    break;
                case 108:
                    keyPosition = 64;
                    break;
                case 109:
                    keyPosition = 106;
                    break;
                case 110:
                    keyPosition = 50;
                    break;
                case 111:
                    keyPosition = 157;
                    break;
                case 112:
                    keyPosition = 58;
                    break;
                case 113:
                    keyPosition = 140;
                    break;
                case 114:
                    keyPosition = 24;
                    break;
                case 115:
                    keyPosition = 179;
                    break;
                case 116:
                    keyPosition = 109;
                    break;
                case 117:
                    keyPosition = 234;
                    break;
                case 118:
                    keyPosition = 47;
                    break;
                case 119:
                    keyPosition = 113;
                    break;
                case 120:
                    keyPosition = 90;
                    break;
                case 121:
                    keyPosition = 185;
                    break;
                case 122:
                    keyPosition = 87;
                    break;
                case 123:
                    keyPosition = 23;
                    break;
                case 124:
                    keyPosition = 222;
                    break;
                case 125:
                    keyPosition = 238;
                    break;
                case 126:
                    keyPosition = 180;
                    break;
                case 127:
                    keyPosition = 173;
                    break;
                case 128:
                    keyPosition = 28;
                    break;
                case 129:
                    keyPosition = 71;
                    break;
                case 130:
                    keyPosition = 174;
                    break;
                case 131:
                    keyPosition = 194;
                    break;
                case 132:
                    keyPosition = 111;
                    break;
                case 133:
                    keyPosition = 45;
                    break;
                case 134:
                    keyPosition = 120;
                    break;
                case 135:
                    keyPosition = 75;
                    break;
                case 136:
                    keyPosition = 57;
                    break;
                case 137:
                    keyPosition = 79;
                    break;
                case 138:
                    keyPosition = 171;
                    break;
                case 139:
                    keyPosition = 211;
                    break;
                case 140:
                    keyPosition = 126;
                    break;
                case 141:
                    keyPosition = 251;
                    break;
                case 142:
                    keyPosition = 186;
                    break;
                case 143:
                    keyPosition = 97;
                    break;
                case 144:
                    keyPosition = 152;
                    break;
                case 145:
                    keyPosition = 230;
                    break;
                case 146:
                    keyPosition = 39;
                    break;
                case 147:
                    keyPosition = 131;
                    break;
                case 148:
                    keyPosition = 212;
                    break;
                case 149:
                    keyPosition = 13;
                    break;
                case 150:
                    keyPosition = 37;
                    break;
                case 151:
                    keyPosition = 76;
                    break;
                case 152:
                    keyPosition = 82;
                    break;
                case 153:
                    keyPosition = 122;
                    break;
                case 154:
                    keyPosition = 178;
                    break;
                case 155:
                    keyPosition = 233;
                    break;
                case 156:
                    keyPosition = 190;
                    break;
                case 157:
                    keyPosition = 127;
                    break;
                case 158:
                    keyPosition = 110;
                    break;
                case 159:
                    keyPosition = 93;
                    break;
                case 160:
                    keyPosition = 143;
                    break;
                case 161:
                    keyPosition = 14;
                    break;
                case 162:
                    keyPosition = 235;
                    break;
                case 163:
                    keyPosition = 100;
                    break;
                case 164:
                    keyPosition = 119;
                    break;
                case 165:
                    keyPosition = 99;
                    break;
                case 166:
                    keyPosition = 250;
                    break;
                case 167:
                    keyPosition = 125;
                    break;
                case 168:
                    keyPosition = 44;
                    break;
                case 169:
                    keyPosition = 209;
                    break;
                case 170:
                    keyPosition = 166;
                    break;
                case 171:
                    keyPosition = 231;
                    break;
                case 172:
                    keyPosition = 214;
                    break;
                case 173:
                    keyPosition = 219;
                    break;
                case 174:
                    keyPosition = 243;
                    break;
                case 175:
                    keyPosition = 53;
                    break;
                case 176:
                    keyPosition = 242;
                    break;
                case 177:
                    keyPosition = 130;
                    break;
                case 178:
                    keyPosition = 115;
                    break;
                case 179:
                    keyPosition = 105;
                    break;
                case 180:
                    keyPosition = 133;
                    break;
                case 181:
                    keyPosition = 252;
                    break;
                case 182:
                    keyPosition = 117;
                    break;
                case 183:
                    keyPosition = 11;
                    break;
                case 184:
                    keyPosition = 138;
                    break;
                case 185:
                    keyPosition = 162;
                    break;
                case 186:
                    keyPosition = 2;
                    break;
                case 187:
                    keyPosition = 193;
                    break;
                case 188:
                    keyPosition = 6;
                    break;
                case 189:
                    keyPosition = 236;
                    break;
                case 190:
                    keyPosition = 9;
                    break;
                case 191:
                    keyPosition = 221;
                    break;
                case 192:
                    keyPosition = 77;
                    break;
                case 193:
                    keyPosition = 199;
                    break;
                case 194:
                    keyPosition = 206;
                    break;
                case 195:
                    keyPosition = 246;
                    break;
                case 196:
                    keyPosition = 129;
                    break;
                case 197:
                    keyPosition = 102;
                    break;
                case 198:
                    keyPosition = 124;
                    break;
                case 199:
                    keyPosition = 103;
                    break;
                case 200:
                    keyPosition = 241;
                    break;
                case 201:
                    keyPosition = 150;
                    break;
                case 202:
                    keyPosition = 107;
                    break;
                case 203:
                    keyPosition = 18;
                    break;
                case 204:
                    keyPosition = 172;
                    break;
                case 205:
                    keyPosition = 196;
                    break;
                case 206:
                    keyPosition = 98;
                    break;
                case 207:
                    keyPosition = 1;
                    break;
                case 208:
                    keyPosition = 21;
                    break;
                case 209:
                    keyPosition = 176;
                    break;
                case 210:
                    keyPosition = 167;
                    break;
                case 211:
                    keyPosition = 38;
                    break;
                case 212:
                    keyPosition = 226;
                    break;
                case 213:
                    keyPosition = 17;
                    break;
                case 214:
                    keyPosition = 145;
                    break;
                case 215:
                    keyPosition = 80;
                    break;
                case 216:
                    keyPosition = 155;
                    break;
                case 217:
                    keyPosition = 132;
                    break;
                case 218:
                    keyPosition = 247;
                    break;
                case 219:
                    keyPosition = 56;
                    break;
                case 220:
                    keyPosition = 153;
                    break;
                case 221:
                    keyPosition = 253;
                    break;
                case 222:
                    keyPosition = 201;
                    break;
                case 223:
                    keyPosition = 52;
                    break;
                case 224:
                    keyPosition = 227;
                    break;
                case 225:
                    keyPosition = 63;
                    break;
                case 226:
                    keyPosition = 136;
                    break;
                case 227:
                    keyPosition = 89;
                    break;
                case 228:
                    keyPosition = 54;
                    break;
                case 229:
                    keyPosition = 255;
                    break;
                case 230:
                    keyPosition = 137;
                    break;
                case 231:
                    keyPosition = 94;
                    break;
                case 232:
                    keyPosition = 83;
                    break;
                case 233:
                    keyPosition = 104;
                    break;
                case 234:
                    keyPosition = 35;
                    break;
                case 235:
                    keyPosition = 15;
                    break;
                case 236:
                    keyPosition = 139;
                    break;
                case 237:
                    keyPosition = 151;
                    break;
                case 238:
                    keyPosition = 12;
                    break;
                case 239:
                    keyPosition = 48;
                    break;
                case 240:
                    keyPosition = 69;
                    break;
                case 241:
                    keyPosition = 141;
                    break;
                case 242:
                    keyPosition = 239;
                    break;
                case 243:
                    keyPosition = 66;
                    break;
                case 244:
                    keyPosition = 210;
                    break;
                case 245:
                    keyPosition = 84;
                    break;
                case 246:
                    keyPosition = 217;
                    break;
                case 247:
                    keyPosition = 72;
                    break;
                case 248:
                    keyPosition = 101;
                    break;
                case 249:
                    keyPosition = 91;
                    break;
                case 250:
                    keyPosition = 34;
                    break;
                case 251:
                    keyPosition = 168;
                    break;
                case 252:
                    keyPosition = 160;
                    break;
                case 253:
                    keyPosition = 22;
                    break;
                case 254:
                    keyPosition = 232;
                    break;
                default:
                    keyPosition = 195;
            }

            // The low byte of keyLow ^ offset, less keyPosition, wrapped into 0 to 255. For
            // example, a low byte of 10 with keyPosition 20 gives -10, which becomes 246. The
            // subtraction alone can go as low as -255, so one +256 is always enough.
            int lowerKey = ((keyLow ^ offset) & 255) - keyPosition;
            if (lowerKey < 0) {
                lowerKey += 256;
            }
            // The same wrap applied to bits 8 to 15 of keyLow ^ offset. keyHigh plays no part in
            // the keys; it only selects the slot.
            int upperKey = (((keyLow ^ offset) & 65535) >>> 8) - keyPosition;
            if (upperKey < 0) {
                upperKey += 256;
            }

            // Even positions use lowerKey and odd positions use upperKey, so the text is decoded
            // as two interleaved streams. Each key is updated from the char just decoded, so a
            // char depends on every earlier char of the same parity. Changing one encoded char
            // alters everything after it in that stream, not just that one char.
            for(int index = 0; index < chars.length; ++index) {
                if (index % 2 == 0) {
                    // XOR with a key under 256 changes only the low byte of the char, so the high
                    // byte of each encoded char passes through unchanged.
                    chars[index] ^= lowerKey;
                    // (k >>> 3 | k << 5) is an 8-bit rotate right by three, because the key is
                    // always below 256 here. For example, 1 becomes 32, and 8 becomes 257, which
                    // the mask cuts to 1. The mask also drops the decoded char's high byte, so the
                    // key stays in 0 to 255.
                    lowerKey = (chars[index] ^ (lowerKey >>> 3 | lowerKey << 5)) & 255;
                } else {
                    chars[index] ^= upperKey;
                    upperKey = (chars[index] ^ (upperKey >>> 3 | upperKey << 5)) & 255;
                }
            }

            // Interning makes every caller that gets this text share one String instance, even
            // callers that raced on the first decode. The encoded entry is not modified, because
            // toCharArray worked on a copy.
            decodedStrings[size] = new String(chars).intern();
        }

        return decodedStrings[size];
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown unchanged and
     * unwrapped, even a checked one the caller never declared. The method never returns. The
     * RuntimeException return type only lets callers write "throw rethrow$(e)" so the compiler
     * treats that path as ending. Passing null throws NullPointerException.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the encoded text for each slot that decodeString can select. Entries are read but
     * never written in the shown code.
     */
    private final static String[] encodedStrings;
    /**
     * Indexed by the same slot as encodedStrings. A null entry means that slot has not been
     * decoded yet. Once filled, an entry is never cleared, so each slot is decoded at most once
     * per racing thread.
     */
    private final static String[] decodedStrings;
}
