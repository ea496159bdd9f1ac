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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.fields.AsciiStringValue;
import app.fields.ByteArrayValue;
import app.fields.ByteValue;
import app.fields.DoubleValue;
import app.fields.Int32Value;
import app.fields.RawBytesValue;
import app.fields.UInt16Value;
import app.fields.UnicodeStringValue;
import app.messages.DataElement;
import app.messages.DataType;
import app.overlay.MessageRegistry;
import app.packets.FlagCodec;
import app.signal.SignalMessage;
import app.signal.SignalParam;
import app.signal.SignalType;
import com.lannotia.aplistener.messages.GetQueryMessage;
import com.lannotia.aplistener.messages.Node;
import com.lannotia.aplistener.messages.Participants;
import com.lannotia.aplistener.messages.QueryNodeResult;
import bearer.BearerMessageProcessor;
import connection.SignalLinkImpl;
import json.JsonHelper;

/**
 * STAND-IN for the relay and the technician's console behind it: not a rebuild, a plain loopback
 * server that lets the app's session run. It accepts the app's signal link, answers AUTH with ACK,
 * sends PEER_CONNECT_REQ, then sends what its operator types, one command a line:
 * {@code get capabilities|information}, {@code chat <text>}, {@code participants} (the ALERT that the
 * participant list changed), {@code toolreq [module]}, {@code tooldisconnect}, {@code disconnect},
 * {@code drop} (the link closes without PEER_DISCONNECT, as a lost connection would, and the relay
 * goes on listening), and {@code flag}, the remote-control flag request (37) to the tool.
 * As the console, it acknowledges the device's chats and answers its GET of the participants with
 * the technician. It prints every frame it receives.
 * Frames are encoded and decoded with the app's own app.signal classes.
 * <p>
 * The technician's drawings go to the remote-control tool (0x8001) as BoS signals carrying the
 * bearer frame (type, form 0, then the body in the field layout its codec reads). Coordinates are
 * in the streamed image's pixels, a colour is hex {@code [AA]RRGGBB}, and {@code <id>} is the layer:
 * <ul>
 * <li>{@code brush <id> <colour> area|circle|box <left> <top> <right> <bottom> [size]} (47): an
 * oval, a circle of radius size round left/top, or a box with corners rounded by size;</li>
 * <li>{@code paint <id> <colour> filled|rectangle|outline <left> <top> <right> <bottom> [width]} (48);</li>
 * <li>{@code stroke <id> <colour> start|extend|finish <x> <y> [width]} (49): a path, point by point;</li>
 * <li>{@code arrow <id> <colour> <x> <y>} (50);</li>
 * <li>{@code dismiss <id>} (45): clears that layer, or every layer for -1.</li>
 * </ul>
 */
public class Relay {

    private static final short CONSOLE = 0;
    private static final short DEVICE = -32768;
    private static final short REMOTE_CONTROL = (short) 0x8001;
    private static final byte[] KEEP_ALIVE = new byte[10];
    /** The bearer type of each drawing command, and the shapes that its mode, flag or style byte names (1 to 3). */
    private static final Map<String, Integer> DRAWINGS = Map.of("dismiss", 45, "brush", 47, "paint", 48, "stroke", 49, "arrow", 50);
    private static final List<String> SHAPES = Arrays.asList("area", "circle", "box", "filled", "rectangle", "outline", "start", "extend", "finish");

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
                    } else if (message.signal == SignalType.GET || isChat(message)) {
                        send(answer(message));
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

    /** A chat that the device's user sent (MESSAGE_TYPE 1); the device's acknowledgements are type 3. */
    private static boolean isChat(SignalMessage message) {
        SignalParam type = message.getParam("MESSAGE_TYPE");
        return message.signal == SignalType.MESSAGE && type != null && ((UInt16Value) type.value).getValue().intValue() == 1;
    }

    /**
     * The console's ACK to the device's chat or GET. A GET of the participants is answered with the
     * console's list, the technician (id 1, who sends the relay's chats); other nodes aren't the console's to give.
     */
    private static SignalMessage answer(SignalMessage message) {
        SignalMessage ack = SignalMessage.createReply(message, CONSOLE);
        ack.signal = SignalType.ACK;
        SignalParam asked = message.getParam("QUERY");
        if (asked != null) {
            GetQueryMessage.Query query = GetQueryMessage.Query.deserialize(((UnicodeStringValue) asked.value).getValue());
            GetQueryMessage.QueryResult result = new GetQueryMessage.QueryResult();
            result.referenceId = query.referenceId;
            result.nodes = new QueryNodeResult[query.nodes.length];
            for (int i = 0; i < query.nodes.length; i++) {
                result.nodes[i] = new QueryNodeResult();
                result.nodes[i].name = query.nodes[i].name;
                result.nodes[i].statusCode = 404;
                if (query.nodes[i].name.equalsIgnoreCase(Node.Name.Assist_Session_Collaboration_Participants)) {
                    Participants participants = new Participants();
                    Participants.Participant technician = new Participants.Participant();
                    technician.name = "Technician";
                    technician.id = 1;
                    participants.participants = new Participants.Participant[] {technician};
                    participants.hostId = participants.activeControllerId = technician.id;
                    result.nodes[i].statusCode = 200;
                    result.nodes[i].dataFormat = 1;
                    result.nodes[i].data = new JsonHelper().toJson(participants);
                }
            }
            SignalParam answer = param("QUERY_RESULT", DataType.STRING_UNICODE);
            ((UnicodeStringValue) answer.value).setValue(result.serialize());
            ack.addParam(answer);
        }
        return ack;
    }

    /** The signal, addresses and parameters; a BoS frame's bearer type and size. */
    static String describe(SignalMessage message) {
        StringBuilder text = new StringBuilder(String.format("%s src=%04x dst=%04x seq=%d ref=%d",
                message.signal, message.source & 0xffff, message.destination & 0xffff, message.sequence, message.refSequence));
        SignalParam bos = message.getParam("BOS");
        if (bos != null && bos.value instanceof ByteArrayValue) {
            byte[] bearer = ((ByteArrayValue) bos.value).getData();
            text.append(String.format(" bearer type=%d size=%d", bearer.length > 0 ? bearer[0] : -1, bearer.length));
            if (bearer.length > 0 && bearer[0] == 51) {
                text.append(' ').append(new BearerMessageProcessor(MessageRegistry.getInstance()).decode(bearer));
            } else if (bearer.length <= 8) {
                // A short frame in full, such as a flag reply (37): type, form, then 0 allowed or 1 refused.
                text.append(" bytes=").append(Arrays.toString(bearer));
            }
            return text.toString();
        }
        for (String name : new String[] {"VERSION", "CONNECTIONIDENTIFIER", "MODULEID", "LINKTYPE", "QUERY", "QUERY_RESULT",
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
                        "information", "Assist.Device.Information");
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
            case "participants": {
                // The console's list changed: the device asks for it again.
                message.signal = SignalType.ALERT;
                SignalParam changed = param("PARTICIPANT_LIST_CHANGED", DataType.UINT_8);
                ((ByteValue) changed.value).setValue((byte) 1);
                message.addParam(changed);
                break;
            }
            case "drop": {
                // A lost connection: the link closes without PEER_DISCONNECT and the relay goes on listening.
                Socket s = socket;
                if (s != null) {
                    s.close();
                }
                return;
            }
            case "flag":
                // The remote-control flag request (37): the tool asks the user about a grey-listed app.
                message = toTool(new FlagCodec.FlagRequest().getBytes());
                break;
            case "brush":
            case "paint":
            case "stroke":
            case "arrow":
            case "dismiss":
                message = drawing(words[0], words.length > 1 ? words[1].split("\\s+") : new String[0]);
                break;
            default:
                out.println("commands: get capabilities|information, chat <text>, participants, toolreq [module], tooldisconnect, disconnect, drop, flag,"
                        + " brush|paint|stroke|arrow <id> <colour> ..., dismiss <id>");
                return;
        }
        send(message);
    }

    /** A drawing command's BoS for the remote-control tool; its arguments as the header says. */
    private static SignalMessage drawing(String kind, String[] args) {
        Int32Value layer = int32(Integer.parseInt(args[0]));
        DataElement[] body;
        if (kind.equals("dismiss")) {
            body = new DataElement[] {new ByteValue((byte) 0), layer};
        } else {
            int colour = (int) Long.parseLong(args[1].replace("#", ""), 16) | (args[1].replace("#", "").length() <= 6 ? 0xff000000 : 0);
            int shape = kind.equals("arrow") ? 1 : SHAPES.indexOf(args[2]) % 3 + 1;
            int at = kind.equals("arrow") ? 2 : 3;
            boolean point = kind.equals("stroke") || kind.equals("arrow");
            double left = Double.parseDouble(args[at]), top = Double.parseDouble(args[at + 1]);
            double right = point ? left : Double.parseDouble(args[at + 2]), bottom = point ? top : Double.parseDouble(args[at + 3]);
            int size = args.length > at + (point ? 2 : 4) ? Integer.parseInt(args[at + (point ? 2 : 4)]) : 8;
            List<DataElement> fields = new ArrayList<>(Arrays.asList(real(left), real(top), real(right), real(bottom),
                    new ByteValue((byte) (colour >>> 24)), new ByteValue((byte) (colour >>> 16)),
                    new ByteValue((byte) (colour >>> 8)), new ByteValue((byte) colour)));
            switch (kind) {
                case "brush": // mode, fill flag, stroke size, width, height, layer
                    fields.addAll(Arrays.asList(new ByteValue((byte) shape), new ByteValue((byte) 1), int32(size), int32(size), int32(size)));
                    break;
                case "paint": // flag (1 filled, 2 rectangle, 3 outline), width, style 3 (fill and stroke), layer
                    fields.addAll(Arrays.asList(new ByteValue((byte) shape), new ByteValue((byte) size), new ByteValue((byte) 3)));
                    break;
                case "stroke": // flag 1, width, style (1 start, 2 extend, 3 finish), layer
                    fields.addAll(Arrays.asList(new ByteValue((byte) 1), new ByteValue((byte) size), new ByteValue((byte) shape)));
                    break;
                default: // arrow: flag 1, width 1, layer
                    fields.addAll(Arrays.asList(new ByteValue((byte) 1), new ByteValue((byte) 1)));
            }
            fields.add(layer);
            body = fields.toArray(new DataElement[0]);
        }
        byte[] content = DataElement.concat(body);
        byte[] frame = new byte[2 + content.length];
        frame[0] = DRAWINGS.get(kind).byteValue();
        System.arraycopy(content, 0, frame, 2, content.length);
        return toTool(frame);
    }

    /** A BoS carrying the bearer frame to the remote-control tool. */
    private static SignalMessage toTool(byte[] frame) {
        SignalMessage message = new SignalMessage(CONSOLE);
        message.destination = REMOTE_CONTROL;
        message.signal = SignalType.BoS;
        ByteArrayValue bearer = new ByteArrayValue();
        bearer.setData(frame);
        message.addParam(new SignalParam<>("BOS", bearer));
        return message;
    }

    private static Int32Value int32(int value) {
        Int32Value field = new Int32Value();
        field.setValue(value);
        return field;
    }

    private static DoubleValue real(double value) {
        DoubleValue field = new DoubleValue();
        field.setValue(value);
        return field;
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
            } catch (IOException | RuntimeException e) {
                System.out.println(e);
            }
        }
        relay.close();
    }
}
