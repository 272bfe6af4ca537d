package com.cytenor.cli;

import com.cytenor.engine.api.search.ParetoUpdateEvent;
import com.cytenor.engine.api.search.SearchProgressEvent;
import com.cytenor.engine.api.search.SearchStateChangedEvent;
import com.cytenor.engine.api.search.u;
import com.cytenor.expression.q;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

/**
 * Writes engine events, one compact JSON object per line.
 *
 * <p>Progress events are throttled; all other events are always written. Without
 * an output writer, the events are rendered to the console instead, with progress
 * limited to one line per second. Every method is synchronized.
 */
final class EventWriter implements Consumer<u>, AutoCloseable {

    /** Minimum interval between two written progress lines. */
    private static final long PROGRESS_INTERVAL_NANOS =
            Duration.ofMillis(100).toNanos();

    private final BufferedWriter writer;
    private final boolean ownsWriter;
    private final PrintStream console;

    private long lastProgressNanos;

    private EventWriter(BufferedWriter writer, boolean ownsWriter, PrintStream console) {
        this.writer = writer;
        this.ownsWriter = ownsWriter;
        this.console = Objects.requireNonNull(console, text(4212, -32689));
    }

    /**
     * Opens the event log. A null {@code destination} leaves the console as the
     * only output; an empty one routes the stream to {@code out}; any other opens
     * the file, creating its directories.
     */
    static EventWriter open(String destination, PrintStream out, PrintStream console)
            throws IOException {
        if (destination == null) {
            return new EventWriter(null, false, console);
        }
        if ("".equals(destination)) {
            return new EventWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)),
                    false, console);
        }
        Path path = Path.of(destination).toAbsolutePath().normalize();
        Path parent = path.getParent();
        if (parent == null) {
            throw new IOException(text(4213, 31966));
        }
        Files.createDirectories(parent);
        return new EventWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE), true, console);
    }

    @Override
    public synchronized void accept(u event) {
        if (writer == null) {
            print(event);
            return;
        }
        if (event instanceof SearchProgressEvent) {
            long now = System.nanoTime();
            if (lastProgressNanos != 0L && now - lastProgressNanos < PROGRESS_INTERVAL_NANOS) {
                return;
            }
            lastProgressNanos = now;
        }
        ProtocolJson.Notification notification = notificationOf(event, 21933837554914858L);
        ObjectNode line = newObjectNode(8852821403080410L);
        line.put(text(4214, 30660), notificationKind(notification, 22004734404748685L));
        line.set(text(4215, -29175), notificationPayload(notification, 22086622901049712L));
        try {
            writer.write(mapper(12835511558852743L).writeValueAsString(line));
            writer.newLine();
            writer.flush();
        } catch (IOException failure) {
            throw new WriteFailure(failure);
        }
    }

    private void print(u event) {
        if (event instanceof SearchStateChangedEvent state) {
            String message = !state.message().isBlank() ? text(4208, 4057) + state.message() : "";
            console.println(text(4209, -4072) + state.currentState() + message);
        } else if (event instanceof SearchProgressEvent progress) {
            long now = System.nanoTime();
            if (lastProgressNanos == 0L || now - lastProgressNanos >= Duration.ofSeconds(1).toNanos()) {
                lastProgressNanos = now;
                console.printf(text(4210, -6775),
                        progress.generation(), progress.candidatesEvaluated(), progress.paretoSize());
            }
        } else if (event instanceof ParetoUpdateEvent pareto) {
            console.println(text(4211, -32592) + pareto.solutions().size()
                    + text(4220, -16866));
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (writer == null) {
            return;
        }
        writer.flush();
        if (ownsWriter) {
            writer.close();
        }
    }

    /** Wraps an I/O failure so the {@link Consumer} contract holds. */
    static final class WriteFailure extends RuntimeException {
        private static final String MESSAGE;

        static {
            char[] chars = "{=eZq]*I3,AfP~X|x^q\u0019oK9bB4UeZ".toCharArray();
            int index = 0;
            do {
                int mask = switch (index % 7) {
                    case 0 -> 101;
                    case 1 -> 4;
                    case 2 -> 84;
                    case 3 -> 110;
                    case 4 -> 76;
                    case 5 -> 97;
                    default -> 82;
                };
                chars[index] = (char) (chars[index] ^ (88 ^ mask));
                index++;
            } while (index < chars.length);
            MESSAGE = new String(chars).intern();
        }

        WriteFailure(IOException cause) {
            super(MESSAGE, cause);
        }
    }

    /** Decodes and caches the string table entry selected by key and salt. */
    private static String text(int key, int salt) {
        int slot = (key ^ 0x1074) & 0x0000FFFF;
        if (cache[slot] == null) {
            char[] b = strings[slot].toCharArray();
            int st = switch (b[0] & 0xFF) {
                case 0 -> 254;
                case 1 -> 123;
                case 2 -> 176;
                case 3 -> 50;
                case 4 -> 233;
                case 5 -> 236;
                case 6 -> 54;
                case 7 -> 73;
                case 8 -> 234;
                case 9 -> 88;
                case 10 -> 197;
                case 11 -> 237;
                case 12 -> 161;
                case 13 -> 119;
                case 14 -> 230;
                case 15 -> 34;
                case 16 -> 148;
                case 17 -> 111;
                case 18 -> 171;
                case 19 -> 107;
                case 20 -> 208;
                case 21 -> 135;
                case 22 -> 186;
                case 23 -> 76;
                case 24 -> 149;
                case 25 -> 204;
                case 26 -> 211;
                case 27 -> 10;
                case 28 -> 93;
                case 29 -> 210;
                case 30 -> 59;
                case 31 -> 16;
                case 32 -> 227;
                case 33 -> 45;
                case 34 -> 80;
                case 35 -> 235;
                case 36 -> 253;
                case 37 -> 147;
                case 38 -> 184;
                case 39 -> 96;
                case 40 -> 51;
                case 41 -> 28;
                case 42 -> 100;
                case 43 -> 196;
                case 44 -> 138;
                case 45 -> 133;
                case 46 -> 129;
                case 47 -> 94;
                case 48 -> 108;
                case 49 -> 206;
                case 50 -> 7;
                case 51 -> 200;
                case 52 -> 185;
                case 53 -> 143;
                case 54 -> 65;
                case 55 -> 79;
                case 56 -> 92;
                case 57 -> 84;
                case 58 -> 209;
                case 59 -> 23;
                case 60 -> 199;
                case 61 -> 224;
                case 62 -> 25;
                case 63 -> 202;
                case 64 -> 86;
                case 65 -> 132;
                case 66 -> 225;
                case 67 -> 27;
                case 68 -> 175;
                case 69 -> 110;
                case 70 -> 109;
                case 71 -> 158;
                case 72 -> 152;
                case 73 -> 187;
                case 74 -> 238;
                case 75 -> 164;
                case 76 -> 213;
                case 77 -> 250;
                case 78 -> 128;
                case 79 -> 189;
                case 80 -> 215;
                case 81 -> 169;
                case 82 -> 226;
                case 83 -> 162;
                case 84 -> 174;
                case 85 -> 33;
                case 86 -> 21;
                case 87 -> 157;
                case 88 -> 95;
                case 89 -> 217;
                case 90 -> 165;
                case 91 -> 244;
                case 92 -> 120;
                case 93 -> 37;
                case 94 -> 116;
                case 95 -> 249;
                case 96 -> 173;
                case 97 -> 67;
                case 98 -> 91;
                case 99 -> 124;
                case 100 -> 156;
                case 101 -> 12;
                case 102 -> 255;
                case 103 -> 78;
                case 104 -> 101;
                case 105 -> 97;
                case 106 -> 134;
                case 107 -> 68;
                case 108 -> 142;
                case 109 -> 24;
                case 110 -> 159;
                case 111 -> 122;
                case 112 -> 5;
                case 113 -> 41;
                case 114 -> 60;
                case 115 -> 220;
                case 116 -> 146;
                case 117 -> 75;
                case 118 -> 40;
                case 119 -> 247;
                case 120 -> 74;
                case 121 -> 168;
                case 122 -> 115;
                case 123 -> 19;
                case 124 -> 58;
                case 125 -> 52;
                case 126 -> 218;
                case 127 -> 87;
                case 128 -> 214;
                case 129 -> 203;
                case 130 -> 57;
                case 131 -> 205;
                case 132 -> 212;
                case 133 -> 64;
                case 134 -> 103;
                case 135 -> 6;
                case 136 -> 63;
                case 137 -> 55;
                case 138 -> 83;
                case 139 -> 13;
                case 140 -> 112;
                case 141 -> 166;
                case 142 -> 163;
                case 143 -> 99;
                case 144 -> 26;
                case 145 -> 30;
                case 146 -> 22;
                case 147 -> 62;
                case 148 -> 77;
                case 149 -> 46;
                case 150 -> 241;
                case 151 -> 47;
                case 152 -> 223;
                case 153 -> 127;
                case 154 -> 178;
                case 155 -> 114;
                case 156 -> 8;
                case 157 -> 240;
                case 158 -> 139;
                case 159 -> 89;
                case 160 -> 48;
                case 161 -> 38;
                case 162 -> 42;
                case 163 -> 242;
                case 164 -> 18;
                case 165 -> 141;
                case 166 -> 228;
                case 167 -> 49;
                case 168 -> 44;
                case 169 -> 43;
                case 170 -> 2;
                case 171 -> 136;
                case 172 -> 61;
                case 173 -> 15;
                case 174 -> 222;
                case 175 -> 11;
                case 176 -> 248;
                case 177 -> 177;
                case 178 -> 245;
                case 179 -> 172;
                case 180 -> 219;
                case 181 -> 151;
                case 182 -> 231;
                case 183 -> 106;
                case 184 -> 35;
                case 185 -> 17;
                case 186 -> 243;
                case 187 -> 9;
                case 188 -> 145;
                case 189 -> 104;
                case 190 -> 81;
                case 191 -> 117;
                case 192 -> 121;
                case 193 -> 140;
                case 194 -> 190;
                case 195 -> 251;
                case 196 -> 181;
                case 197 -> 167;
                case 198 -> 131;
                case 199 -> 20;
                case 200 -> 246;
                case 201 -> 193;
                case 202 -> 207;
                case 203 -> 102;
                case 204 -> 153;
                case 205 -> 69;
                case 206 -> 239;
                case 207 -> 113;
                case 208 -> 150;
                case 209 -> 118;
                case 210 -> 160;
                case 211 -> 36;
                case 212 -> 31;
                case 213 -> 98;
                case 214 -> 252;
                case 215 -> 170;
                case 216 -> 29;
                case 217 -> 192;
                case 218 -> 182;
                case 219 -> 56;
                case 220 -> 216;
                case 221 -> 201;
                case 222 -> 32;
                case 223 -> 188;
                case 224 -> 14;
                case 225 -> 4;
                case 226 -> 144;
                case 227 -> 194;
                case 228 -> 53;
                case 229 -> 221;
                case 230 -> 232;
                case 231 -> 137;
                case 232 -> 90;
                case 233 -> 195;
                case 234 -> 155;
                case 235 -> 183;
                case 236 -> 70;
                case 237 -> 130;
                case 238 -> 82;
                case 239 -> 1;
                case 240 -> 180;
                case 241 -> 3;
                case 242 -> 39;
                case 243 -> 126;
                case 244 -> 229;
                case 245 -> 0;
                case 246 -> 66;
                case 247 -> 179;
                case 248 -> 71;
                case 249 -> 85;
                case 250 -> 72;
                case 251 -> 125;
                case 252 -> 154;
                case 253 -> 105;
                case 254 -> 198;
                default -> 191;
            };
            int sa = (salt & 0xff) - st, sb = ((salt & 0xffff) >>> 8) - st;
            if (sa < 0) sa += 256;
            if (sb < 0) sb += 256;
            for (int i = 0; i < b.length; i++) {
                if ((i & 1) == 0) {
                    b[i] = (char) (b[i] ^ sa);
                    sa = ((sa << 5 | sa >>> 3) ^ b[i]) & 0xff;
                } else {
                    b[i] = (char) (b[i] ^ sb);
                    sb = ((sb << 5 | sb >>> 3) ^ b[i]) & 0xff;
                }
            }
            cache[slot] = new String(b).intern();
        }
        return cache[slot];
    }

    private static final String[] strings, cache;

    // Unpacks the string table from its two packed segments.
    static {
        String[] unpacked = new String[9];
        int count = 0;
        String packed = "\u0082\u00de-ih\u0098&%\u00b2(\u00ad\u00ef8\u0002\u00e1A\u009a\u00feA\u00dbd\u000c\u0006\u00c0\u00fb\"\u0002fn\u00b9\u008c\u0016\u00ee\u009e\u0009\u00fd8\u00f6\u00b0\u00a8G\u00c1%7[\u0005`\n\u00a4\u00ba~\u0004e\u00ef4\u00fc\u0002X\u0002\r$\u00f0\u00d8\u0088bK\n\u00d2\u0096\"q;\u00fa>n\u009a\u0008\u00d2\u0087\u00fc\u00d1\u0016(\u00ec\u008aL\u001f[\u0086\u00b4\u0094\u001aN\u0008\u00c1\u0085u8\u00a6\u00cc\u00f2y\u001a\u00d0\u0015\u009f!\u00c5\u00cd\u00ba\u0016\u00cd\n&\u00b6\u00e8S\u00b2&\u00ddIQ\u0016B\u0017\u00baL\u0089\u00ca?\u00d5uR\u00c3\u00b9\u00f0";
        int packedLength = packed.length();
        int chunk = 6;
        int position = -1;
        int seed = 67;
        while (true) {
            char[] chars = packed.substring(++position, position + chunk).toCharArray();
            int index = 0;
            do {
                int mask = switch (index % 7) {
                    case 0 -> 42;
                    case 1 -> 32;
                    case 2 -> 106;
                    case 3 -> 2;
                    case 4 -> 49;
                    case 5 -> 101;
                    default -> 100;
                };
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            unpacked[count++] = new String(chars).intern();
            if ((position += chunk) < packedLength) {
                chunk = packed.charAt(position);
                continue;
            }
            if (seed == 95) {
                break;
            }
            packed = "d\u000f?{gX\u00c0\u00ddV\u00e5*\u0082W)\u008c\u0082\u0015~B\u00c0M\u00e2\nu\u00cc~Z\u00f0OZNy\u00a3";
            packedLength = packed.length();
            chunk = 22;
            position = -1;
            seed = 95;
        }
        strings = unpacked;
        cache = new String[9];
    }

    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(q.class, "bootstrap",
                        MethodType.methodType(CallSite.class,
                                MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static ProtocolJson.Notification notificationOf(Object event, long token) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrap(),
                        MethodHandles.lookup(), "", MethodType.methodType(ProtocolJson.Notification.class,
                                Object.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (ProtocolJson.Notification) ((CallSite) linked.get()).getTarget().invokeExact(event, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ObjectNode newObjectNode(long token) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrap(),
                        MethodHandles.lookup(), "", MethodType.methodType(ObjectNode.class,
                                long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (ObjectNode) ((CallSite) linked.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String notificationKind(Object notification, long token) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrap(),
                        MethodHandles.lookup(), "", MethodType.methodType(String.class,
                                Object.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(notification, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ObjectNode notificationPayload(Object notification, long token) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrap(),
                        MethodHandles.lookup(), "", MethodType.methodType(ObjectNode.class,
                                Object.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (ObjectNode) ((CallSite) linked.get()).getTarget().invokeExact(notification, token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ObjectMapper mapper(long token) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrap(),
                        MethodHandles.lookup(), "", MethodType.methodType(ObjectMapper.class,
                                long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (ObjectMapper) ((CallSite) linked.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(26);

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new Linkage(value, error));
            return cells.get(key);
        }
        Object get() {
            if (error != null) { throw error; } return value;
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object made = bsm.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error; }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
