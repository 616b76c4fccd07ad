// A plain stand-in for the meter device, not a rebuilt instrument: it listens on 127.0.0.1:6000,
// keeps one byte block per register, answers one read or write frame per TCP connection, and
// computes nothing. A bad CRC, an unknown register or command gets no answer (the socket closes).
package meter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class MeterStandIn {
    private static final int PORT = 6000;
    private static final int READ_CMD = 0x03;
    private static final int WRITEMULT_CMD = 0x10;
    // Block size per register (bytes); 0 means no such register.
    private static final int[] SIZES = {24, 24, 24, 20, 8, 0, 0, 0, 12, 1, 6, 8, 2, 18, 8, 8};
    // Size of a write to each register; 0 means the register takes no writes.
    private static final int[] WRITE_SIZES = {4, 4, 24, 20, 8, 0, 0, 0, 12, 1, 6, 0, 2, 0, 8, 0};

    private final byte[][] blocks = new byte[SIZES.length][];
    private final byte[][] outputs = new byte[SIZES.length][];
    private ServerSocket server;
    private Thread accept;

    public MeterStandIn(String blocksFile) throws IOException {
        for (int reg = 0; reg < SIZES.length; reg++) {
            blocks[reg] = new byte[SIZES[reg]];
        }
        for (String line : Files.readAllLines(Paths.get(blocksFile))) {
            int hash = line.indexOf('#');
            String[] parts = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            byte[] data = new byte[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                data[i - 1] = (byte) Integer.parseInt(parts[i], 16);
            }
            setBlock(Integer.parseInt(parts[0]), data);
        }
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        if (!server.isClosed()) {
                            answer(socket);
                        }
                    } catch (IOException e) {
                        // a closed server ends the loop; a broken connection is dropped
                    }
                }
            }
        }, "meter-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    // Returns once the port is released; a connection caught while closing gets no answer.
    public void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
            accept.join(2000);
        } catch (IOException | InterruptedException e) {
            // already closed
        }
    }

    public synchronized byte[] getBlock(int reg) {
        return blocks[reg].clone();
    }

    public synchronized void setBlock(int reg, byte[] data) {
        if (reg < 0 || reg >= SIZES.length || SIZES[reg] == 0 || data.length != SIZES[reg]) {
            throw new IllegalArgumentException("register " + reg + ", " + data.length + " bytes");
        }
        blocks[reg] = data.clone();
    }

    public synchronized byte[] getOutput(int reg) {
        return outputs[reg] == null ? null : outputs[reg].clone();
    }

    private void answer(Socket socket) throws IOException {
        socket.setSoTimeout(2000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[3];
        in.readFully(head);
        int cmd = head[1] & 0xFF;
        int reg = head[2] & 0xFF;
        if (reg >= SIZES.length || SIZES[reg] == 0) {
            return;
        }
        int dataLen;
        if (cmd == READ_CMD) {
            dataLen = 0;
        } else if (cmd == WRITEMULT_CMD && WRITE_SIZES[reg] > 0) {
            dataLen = WRITE_SIZES[reg];
        } else {
            return;
        }
        byte[] frame = Arrays.copyOf(head, 3 + dataLen + 2);
        in.readFully(frame, 3, dataLen + 2);
        int crc = crc16(frame, frame.length - 2);
        if ((frame[frame.length - 2] & 0xFF) != (crc & 0xFF) || (frame[frame.length - 1] & 0xFF) != (crc >> 8)) {
            return;
        }
        byte[] reply;
        synchronized (this) {
            if (cmd == READ_CMD) {
                reply = Arrays.copyOf(head, 3 + SIZES[reg] + 2);
                System.arraycopy(blocks[reg], 0, reply, 3, SIZES[reg]);
            } else {
                byte[] data = Arrays.copyOfRange(frame, 3, 3 + dataLen);
                if (reg == 0 || reg == 1 || reg == 9) {
                    outputs[reg] = data;
                } else {
                    blocks[reg] = data;
                }
                reply = Arrays.copyOf(head, 5);
            }
        }
        crc = crc16(reply, reply.length - 2);
        reply[reply.length - 2] = (byte) crc;
        reply[reply.length - 1] = (byte) (crc >> 8);
        OutputStream out = socket.getOutputStream();
        out.write(reply);
        out.flush();
    }

    // CRC-16/Modbus: init 0xFFFF, reflected polynomial 0xA001; sent low byte first.
    private static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    public static void main(String[] args) throws Exception {
        MeterStandIn meter = new MeterStandIn(args[0]);
        meter.start();
        System.out.println("meter stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
