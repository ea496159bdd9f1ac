package stubs.relay;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.fields.AsciiStringValue;
import app.fields.ByteArrayValue;
import app.fields.ByteValue;
import app.fields.RawBytesValue;
import app.fields.UInt16Value;
import app.fields.UnicodeStringValue;
import app.messages.DataType;
import app.signal.SignalMessage;
import app.signal.SignalParam;
import app.signal.SignalType;
import connection.SignalLinkImpl;

/**
 * STAND-IN for the relay and the technician's console behind it: not a rebuild, a plain loopback
 * server that lets the app's session run. It accepts the app's signal link, answers AUTH with ACK,
 * sends PEER_CONNECT_REQ, then sends what its operator types, one command a line:
 * {@code get capabilities|information|participants}, {@code chat <text>}, {@code toolreq [module]},
 * {@code tooldisconnect}, {@code disconnect}. It prints every frame it receives.
 * Frames are encoded and decoded with the app's own app.signal classes.
 */
public class Relay {

    private static final short CONSOLE = 0;
    private static final short DEVICE = -32768;
    private static final short REMOTE_CONTROL = (short) 0x8001;
    private static final byte[] KEEP_ALIVE = new byte[10];

    private final PrintStream out;
    private final ServerSocket server;
    private volatile Socket socket;
    /** Every signal received, in order, for whoever drives the relay. */
    public final BlockingQueue<SignalMessage> received = new LinkedBlockingQueue<>();

    public Relay(int port, PrintStream out) throws IOException {
        this.out = out;
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "Relay");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                socket = s;
                out.println("link up from " + s.getRemoteSocketAddress());
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] frame = SignalLinkImpl.readFrame(in);
                    if (Arrays.equals(frame, KEEP_ALIVE)) {
                        write(frame);
                        continue;
                    }
                    SignalMessage message = new SignalMessage((short) 0);
                    message.parseBytes(frame);
                    out.println("<- " + describe(message));
                    received.add(message);
                    if (message.signal == SignalType.AUTH) {
                        SignalMessage ack = SignalMessage.createReply(message, CONSOLE);
                        ack.signal = SignalType.ACK;
                        send(ack);
                        SignalMessage connect = new SignalMessage(CONSOLE);
                        connect.destination = DEVICE;
                        connect.signal = SignalType.PEER_CONNECT_REQ;
                        send(connect);
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (!server.isClosed()) {
                    out.println("link down: " + e);
                }
            }
            socket = null;
        }
    }

    /** The signal, addresses and parameters; a BoS frame's bearer type and size. */
    static String describe(SignalMessage message) {
        StringBuilder text = new StringBuilder(String.format("%s src=%04x dst=%04x seq=%d ref=%d",
                message.signal, message.source & 0xffff, message.destination & 0xffff, message.sequence, message.refSequence));
        SignalParam bos = message.getParam("BOS");
        if (bos != null && bos.value instanceof ByteArrayValue) {
            byte[] bearer = ((ByteArrayValue) bos.value).getData();
            return text.append(String.format(" bearer type=%d size=%d", bearer.length > 0 ? bearer[0] : -1, bearer.length)).toString();
        }
        for (String name : new String[] {"VERSION", "CONNECTIONIDENTIFIER", "MODULEID", "LINKTYPE", "QUERY_RESULT",
                "MESSAGE_TYPE", "MESSAGE_ID", "TO", "FROM", "PAYLOAD", "DESCRIPTION", "CurrentState"}) {
            SignalParam param = message.getParam(name);
            if (param != null) {
                Object value = param.value instanceof RawBytesValue
                        ? new String(((RawBytesValue) param.value).getValue(), StandardCharsets.UTF_16LE) : param.value;
                text.append(' ').append(name).append('=').append(value);
            }
        }
        return text.toString();
    }

    public void send(SignalMessage message) throws IOException {
        out.println("-> " + describe(message));
        write(message.getBytes());
    }

    private synchronized void write(byte[] frame) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("No link");
        }
        OutputStream stream = s.getOutputStream();
        stream.write(frame);
        stream.flush();
    }

    private static SignalParam param(String name, DataType type) {
        SignalParam param = new SignalParam(type);
        param.name = name;
        return param;
    }

    /** Runs one operator command. */
    public void command(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 2);
        SignalMessage message = new SignalMessage(CONSOLE);
        message.destination = DEVICE;
        switch (words[0]) {
            case "get": {
                Map<String, String> nodes = Map.of("capabilities", "Assist.Device.Capabilities",
                        "information", "Assist.Device.Information",
                        "participants", "Assist.Session.Collaboration.Participants");
                message.signal = SignalType.GET;
                SignalParam query = param("QUERY", DataType.STRING_UNICODE);
                ((UnicodeStringValue) query.value).setValue(String.format(
                        "{\"Nodes\":[{\"Name\":\"%s\",\"Mode\":0}],\"ReferenceId\":\"%s\"}",
                        nodes.getOrDefault(words.length > 1 ? words[1] : "", words.length > 1 ? words[1] : ""), UUID.randomUUID()));
                message.addParam(query);
                break;
            }
            case "chat": {
                message.signal = SignalType.MESSAGE;
                SignalParam type = param("MESSAGE_TYPE", DataType.UINT_16);
                ((UInt16Value) type.value).setIntValue(1);
                SignalParam from = param("FROM", DataType.UINT_16);
                ((UInt16Value) from.value).setIntValue(1);
                SignalParam id = param("MESSAGE_ID", DataType.STRING_UNICODE);
                ((UnicodeStringValue) id.value).setValue(UUID.randomUUID().toString());
                SignalParam payload = param("PAYLOAD", DataType.ARRAY_RAWBYTE);
                ((RawBytesValue) payload.value).setExtra((words.length > 1 ? words[1] : "").getBytes(StandardCharsets.UTF_16LE));
                message.addParam(type);
                message.addParam(from);
                message.addParam(id);
                message.addParam(payload);
                break;
            }
            case "toolreq":
            case "tooldisconnect": {
                // toolreq [module id, default 0x8001]: version 1 asks for the user's consent.
                message.signal = words[0].equals("toolreq") ? SignalType.TOOL_SVC_REQ : SignalType.TOOL_SVC_DISCONNECT;
                SignalParam module = param("MODULEID", DataType.UINT_16);
                ((UInt16Value) module.value).setIntValue(words.length > 1 ? Integer.decode(words[1]) : REMOTE_CONTROL & 0xffff);
                message.addParam(module);
                if (message.signal == SignalType.TOOL_SVC_REQ) {
                    SignalParam version = param("VERSION", DataType.UINT_8);
                    ((ByteValue) version.value).setValue((byte) 1);
                    SignalParam uri = param("URI", DataType.STRING_ASCII);
                    ((AsciiStringValue) uri.value).setValue("console://technician");
                    SignalParam origin = param("ORIGINMODID", DataType.UINT_16);
                    ((UInt16Value) origin.value).setIntValue(CONSOLE);
                    message.addParam(version);
                    message.addParam(uri);
                    message.addParam(origin);
                }
                break;
            }
            case "disconnect":
                message.signal = SignalType.PEER_DISCONNECT;
                break;
            default:
                out.println("commands: get capabilities|information|participants, chat <text>, toolreq [module], tooldisconnect, disconnect");
                return;
        }
        send(message);
    }

    public void close() throws IOException {
        server.close();
        Socket s = socket;
        if (s != null) {
            s.close();
        }
    }

    /** Args: [port]. Reads operator commands from standard input. */
    public static void main(String[] args) throws IOException {
        Relay relay = new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 7000, System.out);
        System.out.println("Relay on 127.0.0.1:" + relay.getPort() + "; handle tcp://127.0.0.1:" + relay.getPort() + "/<id>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                relay.command(line);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        relay.close();
    }
}
