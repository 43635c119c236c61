// Stand-in for the station device that OverlayService talks to, which is not available here: a
// WebSocket server on 127.0.0.1 with the device's three paths. /ws answers user/getInfo,
// config/getCordinate and station/getCurrent from the callsign, coordinates and station name it
// was started with; /events carries the QSO events typed at its console (qso, idle); /audio
// streams 8 kHz 16-bit mono PCM (a tone or a file) in 40 ms frames; drop closes every connection,
// as a device restart would, and listens again on the same port. Every request is recorded and
// printed. Start: StationDevice <port> <callsign> <latitude> <longitude> <station name>.
package device;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class StationDevice {
    private static final int SAMPLE_RATE = 8000;
    // 40 ms of 16-bit mono at 8 kHz.
    private static final int FRAME_BYTES = SAMPLE_RATE * 2 * 40 / 1000;

    public final String callsign;
    public final double latitude;
    public final double longitude;
    public final String stationName;
    /** Every text frame received on /ws, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final PrintStream out;
    private final Map<WebSocket, String> open = new ConcurrentHashMap<>();
    private final ExecutorService streamer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "device-audio");
        thread.setDaemon(true);
        return thread;
    });
    private MockWebServer server;
    private int port;
    private volatile String speaking = "";

    /** out receives one line per request and event; null keeps it quiet. */
    public StationDevice(String callsign, double latitude, double longitude, String stationName, PrintStream out) {
        this.callsign = callsign;
        this.latitude = latitude;
        this.longitude = longitude;
        this.stationName = stationName;
        this.out = out;
    }

    /** Listens on 127.0.0.1 at the port (0 picks a free one). */
    public synchronized StationDevice start(int port) throws IOException {
        if (port == 0) {
            // A fixed port makes the server reuse its address, so drop can listen there again at once.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = probe.getLocalPort();
            }
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (!"/ws".equals(path) && !"/events".equals(path) && !"/audio".equals(path)) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().withWebSocketUpgrade(new Peer(path));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        this.port = server.getPort();
        return this;
    }

    public int port() {
        return port;
    }

    /** Open connections on a path ("/ws", "/events", "/audio"). */
    public int connections(String path) {
        return (int) open.values().stream().filter(path::equals).count();
    }

    /** A speaking event for the callsign on /events. */
    public void qso(String call, String grid) {
        speaking = call;
        event(call, grid, true);
    }

    /** The end of the current transmission on /events. */
    public void idle() {
        event(speaking, "", false);
        speaking = "";
    }

    private void event(String call, String grid, boolean isSpeaking) {
        try {
            JSONObject data = new JSONObject().put("callsign", call).put("grid", grid).put("isSpeaking", isSpeaking);
            send("/events", new JSONObject().put("type", "qso").put("subType", "callsign").put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Streams a 440 Hz tone of the given length on /audio, in real time; returns at once. */
    public Future<?> tone(double seconds) {
        int samples = (int) (seconds * SAMPLE_RATE);
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000));
        }
        return stream(pcm.array());
    }

    /** Streams a file on /audio: a WAV file's data chunk, or any other file as raw PCM. */
    public Future<?> play(String file) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(file));
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length > 12 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            for (int at = 12; at + 8 <= bytes.length; at += 8 + wav.getInt(at + 4)) {
                if (new String(bytes, at, 4, StandardCharsets.US_ASCII).equals("data")) {
                    bytes = Arrays.copyOfRange(bytes, at + 8, Math.min(bytes.length, at + 8 + wav.getInt(at + 4)));
                    break;
                }
            }
        }
        return stream(bytes);
    }

    private Future<?> stream(byte[] pcm) {
        return streamer.submit(() -> {
            for (int at = 0; at < pcm.length; at += FRAME_BYTES) {
                ByteString frame = ByteString.of(pcm, at, Math.min(FRAME_BYTES, pcm.length - at));
                open.forEach((socket, path) -> {
                    if (path.equals("/audio")) {
                        socket.send(frame);
                    }
                });
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    /** Closes every connection at once and listens again on the same port. */
    public synchronized void drop() throws IOException {
        print("drop: closing " + open.size() + " connections");
        server.shutdown();
        open.clear();
        start(port);
    }

    public synchronized void close() throws IOException {
        streamer.shutdownNow();
        server.shutdown();
        open.clear();
    }

    private void send(String path, String text) {
        open.forEach((socket, socketPath) -> {
            if (socketPath.equals(path)) {
                socket.send(text);
            }
        });
        print(path + " -> " + text);
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    private String answer(String request) throws JSONException {
        JSONObject in = new JSONObject(request);
        String type = in.optString("type");
        String subType = in.optString("subType");
        JSONObject data;
        if (type.equals("user") && subType.equals("getInfo")) {
            data = new JSONObject().put("callsign", callsign);
        } else if (type.equals("config") && subType.equals("getCordinate")) {
            data = new JSONObject().put("latitude", latitude).put("longitude", longitude);
        } else if (type.equals("station") && subType.equals("getCurrent")) {
            data = new JSONObject().put("name", stationName);
        } else {
            return null;
        }
        return new JSONObject().put("type", type).put("subType", subType + "Response").put("code", 0).put("data", data).toString();
    }

    /** One accepted WebSocket on a path. */
    private final class Peer extends WebSocketListener {
        private final String path;

        Peer(String path) {
            this.path = path;
        }

        @Override
        public void onOpen(WebSocket socket, okhttp3.Response response) {
            open.put(socket, path);
            print(path + " connected");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            print(path + " <- " + text);
            if (!path.equals("/ws")) {
                return;
            }
            requests.add(text);
            try {
                String reply = answer(text);
                if (reply != null) {
                    socket.send(reply);
                    print(path + " -> " + reply);
                }
            } catch (JSONException e) {
                print(path + " malformed request: " + e.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            open.remove(socket);
            print(path + " closed");
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, okhttp3.Response response) {
            open.remove(socket);
            print(path + " lost: " + t);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: StationDevice <port> <callsign> <latitude> <longitude> <station name>");
            System.exit(2);
        }
        String name = String.join(" ", Arrays.asList(args).subList(4, args.length));
        StationDevice device = new StationDevice(args[1], Double.parseDouble(args[2]), Double.parseDouble(args[3]), name, System.out)
                .start(Integer.parseInt(args[0]));
        System.out.println("station device on ws://127.0.0.1:" + device.port() + " (/ws, /events, /audio)");
        System.out.println("commands: qso <callsign> <grid> | idle | tone <seconds> | play <file> | drop | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "qso":
                        device.qso(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "idle":
                        device.idle();
                        break;
                    case "tone":
                        device.tone(Double.parseDouble(words[1]));
                        break;
                    case "play":
                        device.play(words[1]);
                        break;
                    case "drop":
                        device.drop();
                        break;
                    case "quit":
                        device.close();
                        System.exit(0);
                        break;
                    case "":
                        break;
                    default:
                        System.out.println("unknown command: " + words[0]);
                }
            } catch (RuntimeException | IOException e) {
                System.out.println("failed: " + e);
            }
        }
        device.close();
        System.exit(0);
    }
}
