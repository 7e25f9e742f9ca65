/*
 * Stand-in for the gateway, the product's server that relays the remote phone's screen, which can't be
 * had. It is a small TCP server on 127.0.0.1 (port 0 = any free port) that speaks the wire protocol of
 * docs/protocol.md as the client's GatewaySocketThread, DrawCommandReader, OutputStreamManager and
 * EventOutputStream fix it; the app reaches it only through the management stand-in's /startsession reply
 * (MgmtStandIn.setGateway(host(), port())).
 *
 * Per connection it reads the client's first command, sent raw before any framing:
 *  - 3, the player login (main connection): logs the session id, screen size, density, rotation, frame
 *    rate, device name and SDK level; answers the login acknowledgement (code 0, or -2 when the session
 *    check refuses the id), then ALIVE (101) and a small scene of one remote window (process 1, window
 *    7): SET_PACKAGE_NAME, CREATE_WINDOW, DRAW_RECT (background and a red box), DRAW_TEXT, DRAW_BITMAP
 *    (a green PNG), PRESENT and ALIVE; afterwards ALIVE every few seconds;
 *  - 5, a side channel login: logs the process, type and index; answers the acknowledgement;
 *  - 35, the network test's latency probe: answers each probe (raw, as the test reads it) with command 84.
 * After the acknowledgement it reads the client's blocks (flag, length, data; flag 1 = zlib) as one stream,
 * splits it into records by their length, logs every record (prefix "[gateway]") and keeps it for tests;
 * touch (19) and key (22) records are decoded (action, window, x/y or key code); a round-trip probe (24)
 * is echoed with 77. It never sends an empty block. Tests can send any command (send, sendValue), an id
 * the client does not know (sendUnknownCommand), and drop the connection (dropConnection).
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

public final class GatewayStandIn {

    // ---------------------------------------------------------------- the scene (remote units)

    public static final int SCENE_PROCESS = 1;
    public static final int SCENE_WINDOW = 7;
    public static final int SCENE_TASK = 1;
    /** The package of the scene's process (SET_PACKAGE_NAME). */
    public static final String SCENE_PACKAGE = "com.example.remote";
    public static final int BACKGROUND = 0xFF3366CC;
    /** The red box, filled at BOX_LEFT..BOX_RIGHT x BOX_TOP..BOX_BOTTOM. */
    public static final int BOX_COLOR = 0xFFFF0000;
    public static final int BOX_LEFT = 20, BOX_TOP = 20, BOX_RIGHT = 120, BOX_BOTTOM = 80;
    public static final String TEXT = "Hello from the gateway";
    public static final float TEXT_X = 20, TEXT_Y = 120;
    /** The bitmap: a BITMAP_SIZE square PNG of BITMAP_COLOR, drawn at BITMAP_LEFT, BITMAP_TOP. */
    public static final int BITMAP_COLOR = 0xFF00C000;
    public static final int BITMAP_SIZE = 32;
    public static final float BITMAP_LEFT = 20, BITMAP_TOP = 160;
    /** Seconds between alive commands. */
    public static final int ALIVE_PERIOD_S = 3;

    /** Paint params (docs/protocol.md): solid anti-aliased fill, color follows; 24 px text, color follows. */
    public static final long PAINT_FILL = 0x01000000FBF00001L;
    public static final long PAINT_TEXT_24 = 0x01000018FBF00001L;

    // Server -> client command ids (docs/protocol.md section 3).
    public static final int CREATE_WINDOW = 5, DRAW_RECT = 6, DRAW_TEXT = 7, DRAW_BITMAP = 8, PRESENT = 11;
    public static final int SET_PACKAGE_NAME = 76, PROCESS_EXIT = 97;
    public static final int LOGIN_ACK = 23, ROUND_TRIP_REPLY = 77, ALIVE = 101, PROBE_REPLY = 84;
    /** An id outside the client's table (34..70 are invalid). */
    public static final int UNKNOWN_COMMAND = 50;

    // Client -> server command ids.
    public static final int PLAYER_LOGIN = 3, CHANNEL_LOGIN = 5, TOUCH = 19, KEY = 22, ROUND_TRIP = 24, PROBE = 35;

    // ---------------------------------------------------------------- what arrived

    /** A player login (client command 3). */
    public static final class Login {
        public final String sessionId;
        public final int screenWidth, screenHeight, rotation, frameRate, sdk;
        public final float density;
        public final String deviceName;

        Login(String sessionId, int screenWidth, int screenHeight, float density, int rotation, int frameRate,
                String deviceName, int sdk) {
            this.sessionId = sessionId;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.density = density;
            this.rotation = rotation;
            this.frameRate = frameRate;
            this.deviceName = deviceName;
            this.sdk = sdk;
        }

        @Override
        public String toString() {
            return "player login: session " + shortId(sessionId) + ", screen " + screenWidth + "x" + screenHeight
                    + ", density " + density + ", rotation " + rotation + ", frame rate " + frameRate + ", device \""
                    + deviceName + "\", sdk " + sdk;
        }
    }

    /** A side channel login (client command 5). */
    public static final class ChannelLogin {
        public final String sessionId;
        public final int process, type, index;

        ChannelLogin(String sessionId, int process, int type, int index) {
            this.sessionId = sessionId;
            this.process = process;
            this.type = type;
            this.index = index;
        }

        @Override
        public String toString() {
            return "channel login: session " + shortId(sessionId) + ", process " + process + ", type " + type
                    + ", index " + index;
        }
    }

    /** One client record after the acknowledgement: its command, session field and the bytes after them. */
    public static final class Record {
        public final int cmd;
        public final String sessionId;
        public final boolean mainConnection;
        public final byte[] data;

        Record(int cmd, String sessionId, boolean mainConnection, byte[] data) {
            this.cmd = cmd;
            this.sessionId = sessionId;
            this.mainConnection = mainConnection;
            this.data = data;
        }

        /** The int at byte offset of data (for a record with a short parameter, offset 0 is that). */
        public int intAt(int offset) {
            return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
                    | (data[offset + 3] & 0xff);
        }

        public DataInputStream in() {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
    }

    /** A decoded touch (19) or key (22) record. */
    public static final class Input {
        public final int cmd;
        public final int processId, wndId, action;
        /** Touch: the first pointer, in remote units. */
        public final float x, y;
        public final int pointerCount;
        /** Key: the key code. */
        public final int keyCode;

        Input(int cmd, int processId, int wndId, int action, float x, float y, int pointerCount, int keyCode) {
            this.cmd = cmd;
            this.processId = processId;
            this.wndId = wndId;
            this.action = action;
            this.x = x;
            this.y = y;
            this.pointerCount = pointerCount;
            this.keyCode = keyCode;
        }

        public boolean isTouch() {
            return cmd == TOUCH;
        }

        @Override
        public String toString() {
            return cmd == TOUCH
                    ? String.format(Locale.ROOT, "touch: process %d, window %d, action %d, x %.1f, y %.1f, pointers %d",
                            processId, wndId, action, x, y, pointerCount)
                    : "key: process " + processId + ", window " + wndId + ", action " + action + ", key code " + keyCode;
        }
    }

    // ---------------------------------------------------------------- state

    private final List<Login> logins = Collections.synchronizedList(new ArrayList<Login>());
    private final List<ChannelLogin> channelLogins = Collections.synchronizedList(new ArrayList<ChannelLogin>());
    private final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
    private final List<Input> inputs = Collections.synchronizedList(new ArrayList<Input>());
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());
    private volatile Predicate<String> sessionCheck;
    private volatile int loginCode;
    private volatile boolean sceneOnLogin = true;
    private volatile int probes;
    private volatile Connection main;
    private int eventId;
    private ServerSocket server;
    private ScheduledExecutorService alive;

    // ---------------------------------------------------------------- lifecycle and configuration

    /** Starts listening on 127.0.0.1:port (0 = any free port); returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "gateway-accept");
        accept.setDaemon(true);
        accept.start();
        alive = Executors.newSingleThreadScheduledExecutor(daemon("gateway-alive"));
        alive.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Connection c = main;
                if (c != null) {
                    c.sendCommand(SCENE_PROCESS, ALIVE, null, 0);
                }
            }
        }, ALIVE_PERIOD_S, ALIVE_PERIOD_S, TimeUnit.SECONDS);
        log("gateway stand-in at " + host() + ":" + port());
        return port();
    }

    public void stop() {
        if (alive != null) {
            alive.shutdownNow();
        }
        stopAudio();
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        for (Connection c : snapshot(connections)) {
            c.close();
        }
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Logins whose session id fails the check are refused with code -2 (the management server knows no such session). */
    public void setSessionCheck(Predicate<String> check) {
        sessionCheck = check;
    }

    /** The code of the next acknowledgements (0 success; -1..-20 an error, -2 without retry). */
    public void setLoginCode(int code) {
        loginCode = code;
    }

    /** Whether a player login gets the scene (default true). */
    public void setSceneOnLogin(boolean send) {
        sceneOnLogin = send;
    }

    // ---------------------------------------------------------------- what arrived

    public List<Login> logins() {
        return snapshot(logins);
    }

    public List<ChannelLogin> channelLogins() {
        return snapshot(channelLogins);
    }

    public List<Record> records() {
        return snapshot(records);
    }

    /** The records of one command, in order. */
    public List<Record> records(int cmd) {
        List<Record> found = new ArrayList<Record>();
        for (Record r : records()) {
            if (r.cmd == cmd) {
                found.add(r);
            }
        }
        return found;
    }

    /** Decoded touches and keys, in order. */
    public List<Input> inputs() {
        return snapshot(inputs);
    }

    /** Latency probes (client command 35) answered. */
    public int probes() {
        return probes;
    }

    /** A main connection is logged in and open. */
    public boolean connected() {
        Connection c = main;
        return c != null && !c.closed;
    }

    // ---------------------------------------------------------------- sending (to the logged-in main connection)

    /** Sends a command with its payload; false when no main connection is logged in. */
    public boolean send(int processId, int cmd, Payload payload) {
        Connection c = main;
        return c != null && c.sendCommand(processId, cmd, payload == null ? null : payload.bytes(), 0);
    }

    /** Sends a command without payload whose header's n carries the value (e.g. 4, 75, 93, 95, 96, 101, 105). */
    public boolean sendValue(int processId, int cmd, int value) {
        Connection c = main;
        return c != null && c.sendCommand(processId, cmd, null, value);
    }

    public boolean sendAlive() {
        return sendValue(SCENE_PROCESS, ALIVE, 0);
    }

    /** Sends the scene of the class comment to the main connection. */
    public boolean sendScene() {
        Connection c = main;
        return c != null && c.sendScene();
    }

    /** Sends a command id the client does not know (it must drop the connection and reconnect). */
    public boolean sendUnknownCommand() {
        log("sending unknown command " + UNKNOWN_COMMAND);
        return sendValue(SCENE_PROCESS, UNKNOWN_COMMAND, 0);
    }

    /** Closes the main connection and the side channels, as a network failure would. */
    public void dropConnection() {
        log("dropping the connection");
        Connection c = main;
        main = null;
        for (Connection each : snapshot(connections)) {
            if (each == c || each.kind == CHANNEL_LOGIN) {
                each.close();
            }
        }
    }

    // ---------------------------------------------------------------- payloads

    /** Builds a command payload with the primitives of docs/protocol.md section 2.3. */
    public static final class Payload {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        public Payload i(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Payload l(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Payload f(float v) {
            return i(Float.floatToIntBits(v));
        }

        public Payload b(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Payload bool(boolean v) {
            return b(v ? 1 : 0);
        }

        private Payload utf(String v) {
            try {
                out.writeUTF(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** String: boolean isNull [+ UTF]. */
        public Payload str(String v) {
            return v == null ? bool(true) : bool(false).utf(v);
        }

        /** byte[]: int length + bytes. */
        public Payload bytes(byte[] v) {
            i(v.length);
            try {
                out.write(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Payload rect(int left, int top, int right, int bottom) {
            return bool(false).i(left).i(top).i(right).i(bottom);
        }

        public Payload rectF(float left, float top, float right, float bottom) {
            return bool(false).f(left).f(top).f(right).f(bottom);
        }

        /** A null Rect, RectF, Matrix, Paint, Bitmap or String. */
        public Payload none() {
            return bool(true);
        }

        public Payload identity() {
            return bool(false).b(0);
        }

        /** The window prefix of a drawing command: wndId, clip (the whole window) and identity matrix. */
        public Payload window(int wndId, int width, int height) {
            return i(wndId).rect(0, 0, width, height).identity();
        }

        /** cString sent in full and not cached (hash -1, so no evict int). */
        public Payload text(String v) {
            return bool(false).b(1).l(-1L).utf(v);
        }

        /** Paint with params (bits 9..11 at 4..7 or bits 54/55 clear, shader 63) and, if bit 56 is set, its color. */
        public Payload paint(long params, int color) {
            bool(false).l(params);
            if ((params & (1L << 56)) != 0) {
                i(color);
            }
            return this;
        }

        /** Bitmap sent in full (type 1), not cached (hash -1): ARGB_8888, density 0, the encoded image, evict 0. */
        public Payload bitmap(byte[] encodedImage) {
            return bool(false).b(1).l(-1L).b(5).i(0).bytes(encodedImage).i(0);
        }

        /** Bitmap of a remote app's resource (type 3): resId and the path "<package>/<file>" on the management server. */
        public Payload resourceBitmap(int resId, String path) {
            return bool(false).b(3).i(resId).str(path);
        }

        public byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    /** A PNG of a square of one ARGB color. */
    public static byte[] png(int size, int argb) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            final Connection c = new Connection(socket);
            connections.add(c);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    c.run();
                }
            }, "gateway-connection-" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    private synchronized int nextEventId() {
        return ++eventId;
    }

    private final class Connection {
        final Socket socket;
        final OutputStream out;
        final DataInputStream in;
        int kind;
        String sessionId;
        volatile boolean closed;
        int screenWidth = 360, screenHeight = 640;
        final Inflater inflater = new Inflater();

        Connection(Socket socket) {
            this.socket = socket;
            OutputStream o = null;
            DataInputStream i = null;
            try {
                socket.setTcpNoDelay(true);
                o = socket.getOutputStream();
                i = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                closed = true;
            }
            out = o;
            in = i;
        }

        void run() {
            String name = "connection " + socket.getPort();
            try {
                kind = in.readInt();
                if (kind == PLAYER_LOGIN) {
                    Login login = new Login(readString(in), in.readInt(), in.readInt(), in.readFloat(), in.readInt(),
                            in.readInt(), readString(in), in.readInt());
                    sessionId = login.sessionId;
                    logins.add(login);
                    log(name + ": " + login);
                    if (login.screenWidth > 0 && login.screenHeight > 0) {
                        screenWidth = login.screenWidth;
                        screenHeight = login.screenHeight;
                    }
                    if (!acknowledge(name)) {
                        return;
                    }
                    Connection previous = main;
                    main = this;
                    if (previous != null && previous != this) {
                        previous.close();
                    }
                    sendCommand(SCENE_PROCESS, ALIVE, null, 0);
                    if (sceneOnLogin) {
                        sendScene();
                    }
                    readRecords(name, true);
                } else if (kind == CHANNEL_LOGIN) {
                    ChannelLogin login = new ChannelLogin(readString(in), in.readInt(), in.readInt(), in.readInt());
                    sessionId = login.sessionId;
                    channelLogins.add(login);
                    log(name + ": " + login);
                    if (acknowledge(name)) {
                        readRecords(name, false);
                    }
                } else if (kind == PROBE) {
                    answerProbes(name);
                } else {
                    log(name + ": unknown first command " + kind + ", closing");
                }
            } catch (EOFException | SocketException e) {
                log(name + ": closed by the client");
            } catch (IOException e) {
                log(name + ": " + e);
            } finally {
                close();
                if (main == this) {
                    main = null;
                }
            }
        }

        /** Sends the acknowledgement; false when the login was refused. */
        private boolean acknowledge(String name) throws IOException {
            int code = loginCode;
            Predicate<String> check = sessionCheck;
            if (sessionId == null || sessionId.length() != 96) {
                log(name + ": the session id has " + (sessionId == null ? 0 : sessionId.length())
                        + " characters, not 96; the client drops its commands");
            }
            if (code == 0 && check != null && !check.test(sessionId)) {
                log(name + ": unknown session " + shortId(sessionId));
                code = -2;
            }
            ByteArrayOutputStream ack = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ack);
            d.writeInt(0);
            d.writeInt(0);
            d.writeByte(LOGIN_ACK);
            d.writeInt(0);
            d.writeInt(code);
            if (code == 0) {
                d.writeBoolean(false);
            }
            writeBlock(ack.toByteArray());
            log(name + ": login acknowledged with code " + code);
            return code == 0;
        }

        /** The network test: "int 35, String host, int index, long sentMs" per probe, each answered raw with 84. */
        private void answerProbes(String name) throws IOException {
            int count = 0;
            while (true) {
                if (count > 0) {
                    int cmd = in.readInt();
                    if (cmd != PROBE) {
                        log(name + ": not a probe: " + cmd + ", closing");
                        return;
                    }
                }
                String host = readString(in);
                int index = in.readInt();
                long sentMs = in.readLong();
                count++;
                probes++;
                log(name + ": latency probe " + count + " (index " + index + ", host " + shortId(host) + ")");
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(reply);
                d.writeInt(0);
                d.writeInt(12);
                d.writeByte(PROBE_REPLY);
                d.writeInt(0);
                d.writeInt(count);
                d.writeLong(sentMs);
                synchronized (out) {
                    out.write(reply.toByteArray());
                    out.flush();
                }
            }
        }

        /** Client blocks as one stream of records: int recordLength (counting itself), byte cmd, session field, rest. */
        private void readRecords(String name, boolean isMain) throws IOException {
            byte[] pending = new byte[0];
            while (!closed) {
                byte[] block = readBlock();
                byte[] joined = new byte[pending.length + block.length];
                System.arraycopy(pending, 0, joined, 0, pending.length);
                System.arraycopy(block, 0, joined, pending.length, block.length);
                int at = 0;
                while (joined.length - at >= 4) {
                    int length = ((joined[at] & 0xff) << 24) | ((joined[at + 1] & 0xff) << 16)
                            | ((joined[at + 2] & 0xff) << 8) | (joined[at + 3] & 0xff);
                    if (length < 5) {
                        throw new IOException("bad record length " + length);
                    }
                    if (joined.length - at < length) {
                        break;
                    }
                    byte[] record = new byte[length - 4];
                    System.arraycopy(joined, at + 4, record, 0, record.length);
                    at += length;
                    onRecord(name, isMain, record);
                }
                pending = new byte[joined.length - at];
                System.arraycopy(joined, at, pending, 0, pending.length);
            }
        }

        private byte[] readBlock() throws IOException {
            int flag = in.readUnsignedByte();
            int length = in.readInt();
            byte[] data = new byte[length];
            in.readFully(data);
            if (flag != 1) {
                return data;
            }
            inflater.reset();
            inflater.setInput(data);
            ByteArrayOutputStream inflated = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    inflated.write(buffer, 0, n);
                }
            } catch (DataFormatException e) {
                throw new IOException("bad compressed block: " + e.getMessage());
            }
            return inflated.toByteArray();
        }

        private void onRecord(String name, boolean isMain, byte[] record) throws IOException {
            DataInputStream r = new DataInputStream(new ByteArrayInputStream(record));
            int cmd = r.readUnsignedByte();
            String session = readString(r);
            byte[] rest = new byte[r.available()];
            r.readFully(rest);
            Record kept = new Record(cmd, session, isMain, rest);
            records.add(kept);
            DataInputStream d = kept.in();
            if (cmd == TOUCH && rest.length >= 8 + 1 + 24) {
                int pid = d.readInt();
                int wnd = d.readInt();
                d.readBoolean();
                d.readLong();
                d.readLong();
                int count = d.readInt();
                int action = d.readInt();
                d.skipBytes(8 * count);
                float[] coords = new float[9];
                for (int k = 0; k < 9; k++) {
                    coords[k] = d.readFloat();
                }
                Input input = new Input(cmd, pid, wnd, action, coords[7], coords[8], count, 0);
                inputs.add(input);
                log(name + ": " + input);
            } else if (cmd == KEY && rest.length >= 8 + 1 + 24) {
                int pid = d.readInt();
                int wnd = d.readInt();
                d.readBoolean();
                d.readLong();
                d.readLong();
                int action = d.readInt();
                int keyCode = d.readInt();
                Input input = new Input(cmd, pid, wnd, action, 0, 0, 0, keyCode);
                inputs.add(input);
                log(name + ": " + input);
            } else if (cmd == ROUND_TRIP && rest.length == 12) {
                int pid = d.readInt();
                long sentMs = d.readLong();
                sendCommand(pid, ROUND_TRIP_REPLY, new Payload().l(sentMs).bytes(), 0);
            } else {
                log(name + ": record " + cmd + (session == null ? "" : " (session " + shortId(session) + ")")
                        + (rest.length == 0 ? "" : ": " + hex(rest, 48)));
            }
        }

        boolean sendScene() {
            int w = screenWidth, h = screenHeight;
            int pid = SCENE_PROCESS, wnd = SCENE_WINDOW;
            log("sending the scene: window " + wnd + " of process " + pid + ", " + w + "x" + h);
            return sendCommand(pid, SET_PACKAGE_NAME, new Payload().i(pid).str(SCENE_PACKAGE).bytes(), 0)
                    && sendCommand(pid, CREATE_WINDOW,
                    new Payload().i(wnd).i(wnd).b(1).i(w).i(h).i(SCENE_TASK << 9).i(0).bytes(), 0)
                    && sendCommand(pid, DRAW_RECT, new Payload().window(wnd, w, h).rectF(0, 0, w, h)
                            .paint(PAINT_FILL, BACKGROUND).bytes(), 0)
                    && sendCommand(pid, DRAW_RECT, new Payload().window(wnd, w, h)
                            .rectF(BOX_LEFT, BOX_TOP, BOX_RIGHT, BOX_BOTTOM).paint(PAINT_FILL, BOX_COLOR).bytes(), 0)
                    && sendCommand(pid, DRAW_TEXT, new Payload().window(wnd, w, h).text(TEXT).f(TEXT_X).f(TEXT_Y)
                            .paint(PAINT_TEXT_24, 0xFFFFFFFF).bytes(), 0)
                    && sendCommand(pid, DRAW_BITMAP, new Payload().window(wnd, w, h)
                            .bitmap(png(BITMAP_SIZE, BITMAP_COLOR)).f(BITMAP_LEFT).f(BITMAP_TOP).none().bytes(), 0)
                    && sendCommand(pid, PRESENT, new Payload().i(wnd).none().bytes(), 0)
                    && sendCommand(pid, ALIVE, null, 0);
        }

        /** One command: header (eventId, processId, cmd, n) and payload, in raw blocks of at most 64 000 bytes. */
        boolean sendCommand(int processId, int cmd, byte[] payload, int value) {
            try {
                ByteArrayOutputStream command = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(command);
                d.writeInt(nextEventId());
                d.writeInt(processId);
                d.writeByte(cmd);
                d.writeInt(payload == null ? value : payload.length);
                if (payload != null) {
                        d.write(payload);
                }
                writeBlock(command.toByteArray());
                return true;
            } catch (IOException e) {
                log("send " + cmd + " failed: " + e);
                close();
                return false;
            }
        }

        private void writeBlock(byte[] data) throws IOException {
            synchronized (out) {
                for (int at = 0; at < data.length; at += 64000) {
                    int length = Math.min(64000, data.length - at);
                    byte[] header = {0, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length};
                    out.write(header);
                    out.write(data, at, length);
                }
                out.flush();
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            connections.remove(this);
        }
    }

    // ---------------------------------------------------------------- contacts, location, camera and audio of the remote apps

    // Client -> server: contacts upload (StackManager), location (sendLocation), camera event (CameraManager,
    // CameraCallbacks; on the camera's side channel). Server -> client: request contacts, location updates
    // (value 1 start, 0 stop), open a side channel, camera open and take picture.
    public static final int CONTACTS = 61, LOCATION = 33, CAMERA_EVENT = 63;
    public static final int REQUEST_CONTACTS = 89, LOCATION_UPDATES = 95, OPEN_CHANNEL = 123, CAMERA_OPEN = 90,
            CAMERA_TAKE_PICTURE = 124;
    /** Side channel type of a camera (index: the camera id), and the camera event that carries a picture. */
    public static final int CAMERA_CHANNEL = 3, CAMERA_PICTURE = 6;

    /**
     * A contacts upload (client command 61, shortParam the sync client id): int 0, long syncMark, long
     * syncVersion, int blockLength, block = int count, then per raw contact its 6 pairs (_id long, contact_id
     * long, deleted int, sourceid UTF, version int, dirty int), int rows and each data row (int pairs; _id long,
     * mimetype UTF, raw_contact_id long, is_primary, is_super_primary, data_version int; then name UTF, int type
     * and the value: 1 long, 2 double, 3 UTF, 4 int length + bytes).
     */
    public static final class ContactsUpload {
        public final int clientId;
        public final long syncMark, syncVersion;
        public final List<RawContactEntry> rawContacts = new ArrayList<RawContactEntry>();

        ContactsUpload(int clientId, long syncMark, long syncVersion) {
            this.clientId = clientId;
            this.syncMark = syncMark;
            this.syncVersion = syncVersion;
        }
    }

    /** One raw contact of an upload with its data rows (column name -> value). */
    public static final class RawContactEntry {
        public final java.util.Map<String, Object> fields = new java.util.LinkedHashMap<String, Object>();
        public final List<java.util.Map<String, Object>> rows = new ArrayList<java.util.Map<String, Object>>();

        /** The first row of the mime type, or null. */
        public java.util.Map<String, Object> row(String mimeType) {
            for (java.util.Map<String, Object> row : rows) {
                if (mimeType.equals(row.get("mimetype"))) {
                    return row;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return fields + " " + rows;
        }
    }

    /** A location (client command 33): String provider, long latitude and longitude bits, float accuracy, long time. */
    public static final class Fix {
        public final String provider;
        public final double latitude, longitude;
        public final float accuracy;
        public final long timeMs;

        Fix(String provider, double latitude, double longitude, float accuracy, long timeMs) {
            this.provider = provider;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.timeMs = timeMs;
        }

        @Override
        public String toString() {
            return "location: " + provider + " " + latitude + "," + longitude + " (" + accuracy + " m) at " + timeMs;
        }
    }

    /** A camera event (client command 63, shortParam the process): int cameraHash, int event, then its data. */
    public static final class CameraEvent {
        public final int process, cameraHash, event;
        /** A picture (event 6): the image bytes; other events: their raw data. */
        public final byte[] data;
        public final boolean mainConnection;

        CameraEvent(int process, int cameraHash, int event, byte[] data, boolean mainConnection) {
            this.process = process;
            this.cameraHash = cameraHash;
            this.event = event;
            this.data = data;
            this.mainConnection = mainConnection;
        }
    }

    /** The contacts uploads received, decoded, in order. */
    public List<ContactsUpload> contactsUploads() {
        List<ContactsUpload> found = new ArrayList<ContactsUpload>();
        for (Record r : records(CONTACTS)) {
            try {
                DataInputStream d = r.in();
                int clientId = d.readInt();
                d.readInt(); // byte[] length
                d.readInt();
                ContactsUpload upload = new ContactsUpload(clientId, d.readLong(), d.readLong());
                d.readInt(); // block length
                for (int count = d.readInt(); count > 0; count--) {
                    RawContactEntry entry = new RawContactEntry();
                    for (int pairs = d.readInt(); pairs > 0; pairs--) {
                        String name = d.readUTF();
                        entry.fields.put(name, name.equals("sourceid") ? d.readUTF()
                                : name.equals("_id") || name.equals("contact_id") ? (Object) d.readLong() : (Object) d.readInt());
                    }
                    for (int rows = d.readInt(); rows > 0; rows--) {
                        java.util.Map<String, Object> row = new java.util.LinkedHashMap<String, Object>();
                        int pairs = d.readInt();
                        row.put(d.readUTF(), d.readLong());
                        row.put(d.readUTF(), d.readUTF());
                        row.put(d.readUTF(), d.readLong());
                        for (int k = 0; k < 3; k++) {
                            row.put(d.readUTF(), d.readInt());
                        }
                        for (pairs -= 6; pairs > 0; pairs--) {
                            String name = d.readUTF();
                            int type = d.readInt();
                            if (type == 1) {
                                row.put(name, d.readLong());
                            } else if (type == 2) {
                                row.put(name, d.readDouble());
                            } else if (type == 3) {
                                row.put(name, d.readUTF());
                            } else {
                                byte[] bytes = new byte[d.readInt()];
                                d.readFully(bytes);
                                row.put(name, bytes);
                            }
                        }
                        entry.rows.add(row);
                    }
                    upload.rawContacts.add(entry);
                }
                found.add(upload);
            } catch (IOException e) {
                throw new IllegalStateException("contacts upload cut short: " + hex(r.data, 48), e);
            }
        }
        return found;
    }

    /** The locations received, in order. */
    public List<Fix> locations() {
        List<Fix> found = new ArrayList<Fix>();
        for (Record r : records(LOCATION)) {
            try {
                DataInputStream d = r.in();
                found.add(new Fix(readString(d), Double.longBitsToDouble(d.readLong()),
                        Double.longBitsToDouble(d.readLong()), d.readFloat(), d.readLong()));
            } catch (IOException e) {
                throw new IllegalStateException("location cut short: " + hex(r.data, 48), e);
            }
        }
        return found;
    }

    /** The camera events received (on any connection), in order. */
    public List<CameraEvent> cameraEvents() {
        List<CameraEvent> found = new ArrayList<CameraEvent>();
        for (Record r : records(CAMERA_EVENT)) {
            try {
                DataInputStream d = r.in();
                int process = d.readInt(), hash = d.readInt(), event = d.readInt();
                byte[] data;
                if (event == CAMERA_PICTURE) {
                    data = new byte[d.readInt()];
                    d.readFully(data);
                } else {
                    data = new byte[d.available()];
                    d.readFully(data);
                }
                found.add(new CameraEvent(process, hash, event, data, r.mainConnection));
            } catch (IOException e) {
                throw new IllegalStateException("camera event cut short: " + hex(r.data, 48), e);
            }
        }
        return found;
    }

    /** The client's audio port without TLS (AudioTLSConnection connects to it on the gateway host; fixed). */
    public static final int AUDIO_PORT = 50006;
    /** The payload type an audio connection sends first: 1 listens (gateway to client), 2 sends (microphone). */
    public static final int AUDIO_DOWNSTREAM = 1, AUDIO_UPSTREAM = 2;

    /** What an audio connection sent on connect: byte payloadType, UTF auth token ("sessionId:email"). */
    public static final class AudioLogin {
        public final int payloadType;
        public final String token;
        /** Whether the token named a session the session check knows (answered non-empty). */
        public final boolean accepted;

        AudioLogin(int payloadType, String token, boolean accepted) {
            this.payloadType = payloadType;
            this.token = token;
            this.accepted = accepted;
        }

        @Override
        public String toString() {
            return "audio login: payload type " + payloadType + ", token " + shortId(token) + (accepted ? "" : ", refused");
        }
    }

    private final List<AudioLogin> audioLogins = Collections.synchronizedList(new ArrayList<AudioLogin>());
    private final List<Socket> audioListeners = Collections.synchronizedList(new ArrayList<Socket>());
    private volatile ServerSocket audioServer;

    /**
     * Listens on 127.0.0.1:AUDIO_PORT, the port the client's audio connections use without TLS (it has no
     * other). Each connection: byte payloadType, UTF token; the answer is a UTF, non-empty when the session id
     * before the token's ':' passes the session check (empty: refused). Then a sending connection's frames
     * (int length, bytes) are read; a listening one waits for sendAudioFrame.
     */
    public int startAudio() throws IOException {
        final ServerSocket s = new ServerSocket();
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), AUDIO_PORT));
        audioServer = s;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    final Socket socket;
                    try {
                        socket = s.accept();
                    } catch (IOException e) {
                        return;
                    }
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            audioConnection(socket);
                        }
                    }, "gateway-audio-" + socket.getPort());
                    t.setDaemon(true);
                    t.start();
                }
            }
        }, "gateway-audio-accept");
        accept.setDaemon(true);
        accept.start();
        log("audio port at " + host() + ":" + AUDIO_PORT);
        return AUDIO_PORT;
    }

    public void stopAudio() {
        try {
            if (audioServer != null) {
                audioServer.close();
            }
        } catch (IOException ignored) {
        }
        for (Socket each : snapshot(audioListeners)) {
            try {
                each.close();
            } catch (IOException ignored) {
            }
        }
    }

    public List<AudioLogin> audioLogins() {
        return snapshot(audioLogins);
    }

    /** Sends a frame header (int length) and bytes to each open listening connection; returns how many got it. */
    public int sendAudioFrame(int length, byte[] bytes) {
        int sent = 0;
        for (Socket each : snapshot(audioListeners)) {
            try {
                DataOutputStream out = new DataOutputStream(each.getOutputStream());
                out.writeInt(length);
                out.write(bytes);
                out.flush();
                sent++;
            } catch (IOException e) {
                audioListeners.remove(each);
            }
        }
        log("audio frame of length " + length + " to " + sent + " listening connection(s)");
        return sent;
    }

    private void audioConnection(Socket socket) {
        String name = "audio connection " + socket.getPort();
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            int payloadType = in.readUnsignedByte();
            String token = in.readUTF();
            int colon = token.indexOf(':');
            Predicate<String> check = sessionCheck;
            boolean accepted = colon > 0 && (check == null || check.test(token.substring(0, colon)));
            AudioLogin login = new AudioLogin(payloadType, token, accepted);
            audioLogins.add(login);
            log(name + ": " + login);
            out.writeUTF(accepted ? "authenticated" : "");
            out.flush();
            if (!accepted) {
                return;
            }
            if (payloadType == AUDIO_DOWNSTREAM) {
                audioListeners.add(socket);
                while (in.read() != -1) {
                    // a listening connection sends nothing more; wait for its end
                }
            } else {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                }
            }
        } catch (EOFException | SocketException e) {
            log(name + ": closed");
        } catch (IOException e) {
            log(name + ": " + e);
        } finally {
            audioListeners.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** String as the client writes it: boolean isNull [+ UTF]. */
    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? null : in.readUTF();
    }

    private static String shortId(String id) {
        return id == null ? "null" : id.length() <= 12 ? id : id.substring(0, 8) + "..(" + id.length() + ")";
    }

    private static String hex(byte[] data, int max) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < Math.min(max, data.length); k++) {
            s.append(String.format("%02x", data[k] & 0xff));
        }
        return data.length > max ? s.append("..(").append(data.length).append(" bytes)").toString() : s.toString();
    }

    private static <T> List<T> snapshot(List<T> list) {
        synchronized (list) {
            return new ArrayList<T>(list);
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(final String name) {
        return new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    private static void log(String line) {
        System.out.println("[gateway] " + line);
    }
}
