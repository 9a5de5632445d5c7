// Stand-in for an ELM327 Bluetooth OBD-II adapter with a car behind it: an engine ECU (request id
// 7E0, reply 7E8, UUDT 5E8, also answering the functional id 7DF) and a GMLAN body module (241,
// 641, 541). It reads the commands the app writes on a plain stream and answers as an ELM327
// does, from the settings and the ECUs' state; nothing is canned per test.
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers every command at once from its settings, with no timing, bus errors or protocol search,
 * so the accepted timeout and protocol commands have no effect.
 */
public class Elm327Adapter {

    // One ECU on the bus; its DTCs are {code, failureType, status}.
    private static class Ecu {
        final int requestId, replyId, uudtId;
        final boolean engine;
        final List<int[]> dtcs = new ArrayList<>();

        Ecu(int requestId, int replyId, int uudtId, boolean engine) {
            this.requestId = requestId;
            this.replyId = replyId;
            this.uudtId = uudtId;
            this.engine = engine;
        }
    }

    private static final String VERSION = "ELM327 v1.5";
    private static final int FUNCTIONAL_ID = 0x7DF;

    private final String vin;
    private final List<Ecu> ecus = new ArrayList<>();
    private final Set<String> unsupported = new HashSet<>();
    private final List<String> received = new ArrayList<>();

    // Settings, as ATZ leaves them.
    private boolean echo, linefeeds, spaces, headers;
    private int header, filter, mask;

    public Elm327Adapter(String vin) {
        this.vin = vin;
        ecus.add(new Ecu(0x7E0, 0x7E8, 0x5E8, true));
        ecus.add(new Ecu(0x241, 0x641, 0x541, false));
        reset();
    }

    private void reset() {
        echo = true;
        linefeeds = false;
        spaces = true;
        headers = false;
        header = FUNCTIONAL_ID;
        filter = 0;
        mask = 0;
    }

    // A stored DTC of the ECU answering on replyId, e.g. 0x7E8.
    public synchronized Elm327Adapter addDtc(int replyId, int code, int failureType, int status) {
        ecu(replyId).dtcs.add(new int[]{code, failureType, status});
        return this;
    }

    // AT commands this adapter does not know (answered '?'), e.g. "ATCFC1" for an old clone.
    public synchronized Elm327Adapter unsupported(String... commands) {
        for (String command : commands) {
            unsupported.add(command.replace(" ", "").toUpperCase());
        }
        return this;
    }

    // The request frames the ECUs got, e.g. "241: AE 01 FF".
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized int dtcCount(int replyId) {
        return ecu(replyId).dtcs.size();
    }

    private Ecu ecu(int replyId) {
        for (Ecu ecu : ecus) {
            if (ecu.replyId == replyId) {
                return ecu;
            }
        }
        throw new IllegalArgumentException(String.format("no ECU replies on %03X", replyId));
    }

    public void start(final InputStream fromApp, final OutputStream toApp) {
        Thread thread = new Thread(() -> run(fromApp, toApp), "elm327-adapter");
        thread.setDaemon(true);
        thread.start();
    }

    // Reads commands ended by '\r' and writes each answer, ended by the prompt.
    private void run(InputStream in, OutputStream out) {
        StringBuilder line = new StringBuilder();
        try {
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b == '\r') {
                    String answer = answer(line.toString());
                    line.setLength(0);
                    if (answer != null) {
                        out.write(answer.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                } else if (b != '\n') {
                    line.append((char) b);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private synchronized String answer(String raw) {
        String command = raw.replace(" ", "").toUpperCase();
        if (command.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder(echo ? raw + (linefeeds ? "\r\n" : "\r") : "");
        List<String> lines = new ArrayList<>();
        if (unsupported.contains(command)) {
            lines.add("?");
        } else if (command.startsWith("AT")) {
            lines.add(atCommand(command.substring(2)));
        } else {
            lines.addAll(request(command));
        }
        String eol = linefeeds ? "\r\n" : "\r";
        for (String line : lines) {
            out.append(line).append(eol);
        }
        return out.append(eol).append('>').toString();
    }

    private String atCommand(String c) {
        if (c.equals("Z")) {
            reset();
            return VERSION;
        } else if (c.equals("I")) {
            return VERSION;
        } else if (c.matches("[ELSH][01]")) {
            boolean on = c.charAt(1) == '1';
            switch (c.charAt(0)) {
                case 'E': echo = on; break;
                case 'L': linefeeds = on; break;
                case 'S': spaces = on; break;
                default: headers = on;
            }
        } else if (c.matches("SH[0-9A-F]{3}")) {
            header = Integer.parseInt(c.substring(2), 16);
        } else if (c.matches("CRA[0-9A-F]{3}")) {
            filter = Integer.parseInt(c.substring(3), 16);
            mask = 0x7FF;
        } else if (c.matches("CF[0-9A-F]{3}")) {
            filter = Integer.parseInt(c.substring(2), 16);
        } else if (c.matches("CM[0-9A-F]{3}")) {
            mask = Integer.parseInt(c.substring(2), 16);
        } else if (!c.matches("ST[0-9A-F]{2}|SPA?[0-9A-C]|AT[0-2]|M[01]|D[01]|CAF1|CFC1|AL")) {
            return "?";
        }
        // Timeout, protocol, adaptive timing, memory, DLC display off, auto formatting and flow
        // control on, and long messages change nothing seen here.
        return "OK";
    }

    // A hex line: the payload of a request to the ECUs behind the current header.
    private List<String> request(String hex) {
        List<String> lines = new ArrayList<>();
        if (!hex.matches("([0-9A-F]{2})+")) {
            lines.add("?");
            return lines;
        }
        // Auto formatting is on: the app writes the payload and the adapter adds the PCI.
        int[] payload = new int[hex.length() / 2];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        for (Ecu ecu : ecus) {
            if (ecu.requestId != header && !(ecu.engine && header == FUNCTIONAL_ID)) {
                continue;
            }
            StringBuilder record = new StringBuilder(String.format("%03X:", header));
            for (int b : payload) {
                record.append(String.format(" %02X", b));
            }
            received.add(record.toString());
            for (int[] frame : respond(ecu, payload)) {
                if ((frame[0] & mask) == (filter & mask)) {
                    lines.add(format(frame));
                }
            }
        }
        if (lines.isEmpty()) {
            lines.add("NO DATA");
        }
        return lines;
    }

    // The frames one ECU sends for a request, each {id, data...}.
    private List<int[]> respond(Ecu ecu, int[] request) {
        List<int[]> frames = new ArrayList<>();
        int service = request.length > 0 ? request[0] : 0;
        int sub = request.length > 1 ? request[1] : -1;
        if (service == 0x09 && sub == 0x02 && ecu.engine) {
            // A car without a VIN stays silent, as OBD ECUs do for what they do not support.
            if (vin == null) {
                return frames;
            }
            byte[] vinBytes = vin.getBytes(StandardCharsets.US_ASCII);
            int[] reply = new int[3 + vinBytes.length];
            reply[0] = 0x49;
            reply[1] = 0x02;
            reply[2] = 0x01;
            for (int i = 0; i < vinBytes.length; i++) {
                reply[3 + i] = vinBytes[i] & 0xFF;
            }
            usdt(frames, ecu.replyId, reply);
        } else if (service == 0x3E) {
            usdt(frames, ecu.replyId, new int[]{0x7E});
        } else if (service == 0xA9 && sub == 0x81) {
            // GMLAN read DTCs by status: one UUDT frame per DTC, then the end-of-report frame.
            for (int[] dtc : ecu.dtcs) {
                frames.add(new int[]{ecu.uudtId, 0x81, (dtc[0] >> 8) & 0xFF, dtc[0] & 0xFF,
                        dtc[1] & 0xFF, dtc[2] & 0xFF, 0, 0, 0});
            }
            frames.add(new int[]{ecu.uudtId, 0x81, 0, 0, 0, 0, 0, 0, 0});
        } else if (service == 0x04) {
            ecu.dtcs.clear();
            usdt(frames, ecu.replyId, new int[]{0x44});
        } else if (service == 0xAE && sub >= 0) {
            usdt(frames, ecu.replyId, new int[]{0xEE, sub});
        } else if (service == 0x10 && sub >= 0) {
            usdt(frames, ecu.replyId, new int[]{0x50, sub});
        } else {
            usdt(frames, ecu.replyId, new int[]{0x7F, service, 0x11});
        }
        return frames;
    }

    // ISO-TP: a single frame up to 7 bytes, else a first frame and consecutive frames (the
    // adapter's flow control asks for them).
    private void usdt(List<int[]> frames, int id, int[] payload) {
        if (payload.length <= 7) {
            frames.add(frame(id, new int[]{payload.length}, slice(payload, 0, payload.length)));
            return;
        }
        frames.add(frame(id, new int[]{0x10 | (payload.length >> 8), payload.length & 0xFF}, slice(payload, 0, 6)));
        for (int i = 6, sequence = 1; i < payload.length; i += 7, sequence++) {
            frames.add(frame(id, new int[]{0x20 | (sequence & 0x0F)}, slice(payload, i, Math.min(i + 7, payload.length))));
        }
    }

    private static int[] frame(int id, int[] pci, int[] data) {
        int[] frame = new int[1 + pci.length + data.length];
        frame[0] = id;
        System.arraycopy(pci, 0, frame, 1, pci.length);
        System.arraycopy(data, 0, frame, 1 + pci.length, data.length);
        return frame;
    }

    private static int[] slice(int[] values, int from, int to) {
        int[] part = new int[Math.max(0, to - from)];
        System.arraycopy(values, from, part, 0, part.length);
        return part;
    }

    // E.g. "7E8 03 41 0C 1A" with headers and spaces on.
    private String format(int[] frame) {
        List<String> fields = new ArrayList<>();
        if (headers) {
            fields.add(String.format("%03X", frame[0]));
        }
        for (int i = 1; i < frame.length; i++) {
            fields.add(String.format("%02X", frame[i]));
        }
        return String.join(spaces ? " " : "", fields);
    }
}
