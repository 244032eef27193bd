// Stand-in for the PTP/IP library: a minimal PTP/IP initiator (command and event channels, OpenSession, InitiateCapture, GetObject).
package com.camera.ptpip;

import com.camera.ptpip.protocol.event.PtpIpEventListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.SocketFactory;

/**
 * Speaks PTP/IP over two sockets, using little-endian packets made of an 8-byte length-and-type
 * header and a payload. The constructor connects the command channel, sends the init request and
 * takes the connection number from the ack. It hands that number to the event channel, then opens
 * session 1. request numbers each transaction and sends it; the caller then waits on the command
 * channel for the operation response, and checkResponse verifies its code and transaction number.
 * getObject gathers data packets until that response, skipping a 4-byte prefix of each.
 * initiateCapture reads the event channel on its own thread. That thread stops after a store-full
 * or capture-complete event, or when the socket fails.
 */
public class PtpIpInitiator {
    public static final int PORT = 15740;
    public static final int INIT_COMMAND_REQUEST = 1, INIT_COMMAND_ACK = 2, INIT_EVENT_REQUEST = 3, INIT_EVENT_ACK = 4,
            OPERATION_REQUEST = 6, OPERATION_RESPONSE = 7, EVENT = 8, START_DATA = 9, DATA = 10,
            END_DATA = 12;
    public static final int OPEN_SESSION = 0x1002, GET_OBJECT = 0x1009, INITIATE_CAPTURE = 0x100E, RESPONSE_OK = 0x2001;
    public static final int OBJECT_ADDED = 0x4002, STORE_FULL = 0x400A, CAPTURE_COMPLETE = 0x400D;

    private final Socket command;
    private final Socket event;
    private int transactionId = 0;

    /** Opens both channels and a session; host may carry a port as "host:port". */
    public PtpIpInitiator(SocketFactory factory, String host) throws IOException, PtpIpException {
        String name = host;
        int port = PORT;
        if (host.contains(":")) {
            name = host.substring(0, host.indexOf(':'));
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        }
        command = connect(factory, name, port);
        ByteBuffer init = buffer(16 + 4 + 4);
        init.put(new byte[16]).putInt(0).putInt(0x00010000);
        send(command, INIT_COMMAND_REQUEST, init.array());
        Packet ack = read(command);
        if (ack.type != INIT_COMMAND_ACK) {
            throw new PtpIpException("init refused");
        }
        int connection = ack.payload.getInt();
        event = connect(factory, name, port);
        send(event, INIT_EVENT_REQUEST, buffer(4).putInt(connection).array());
        if (read(event).type != INIT_EVENT_ACK) {
            throw new PtpIpException("event channel refused");
        }
        operation(OPEN_SESSION, 1);
    }

    private static Socket connect(SocketFactory factory, String host, int port) throws IOException {
        Socket socket = factory.createSocket();
        socket.connect(new InetSocketAddress(host, port), 2000);
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Starts a capture; the camera's events reach the listener on a reader thread. */
    public void initiateCapture(final PtpIpEventListener listener) throws PtpIpException {
        operation(INITIATE_CAPTURE, 0, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Packet p = read(event);
                        if (p.type != EVENT) {
                            continue;
                        }
                        int code = p.payload.getShort() & 0xFFFF;
                        int tx = p.payload.getInt();
                        int param = p.payload.remaining() >= 4 ? p.payload.getInt() : 0;
                        if (code == OBJECT_ADDED) {
                            listener.onObjectAdded(param);
                        } else if (code == STORE_FULL) {
                            listener.onStoreFull(param);
                            return;
                        } else if (code == CAPTURE_COMPLETE) {
                            listener.onCaptureComplete(tx);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // the event channel closed
                }
            }
        }).start();
    }

    /** Closes both channels; a capture's event reader ends with them. */
    public void close() {
        try {
            command.close();
            event.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Fetches one object's bytes. */
    public synchronized byte[] getObject(int objectHandle) throws PtpIpException {
        int tx = request(GET_OBJECT, objectHandle);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            while (true) {
                Packet p = read(command);
                if (p.type == DATA || p.type == END_DATA) {
                    p.payload.getInt();
                    data.write(p.payload.array(), p.payload.position(), p.payload.remaining());
                } else if (p.type == OPERATION_RESPONSE) {
                    checkResponse(p, tx);
                    return data.toByteArray();
                }
            }
        } catch (IOException e) {
            throw new PtpIpException(e.toString());
        }
    }

    private synchronized void operation(int code, int... params) throws PtpIpException {
        int tx = request(code, params);
        try {
            Packet p = read(command);
            while (p.type != OPERATION_RESPONSE) {
                p = read(command);
            }
            checkResponse(p, tx);
        } catch (IOException e) {
            throw new PtpIpException(e.toString());
        }
    }

    private int request(int code, int... params) throws PtpIpException {
        int tx = ++transactionId;
        ByteBuffer b = buffer(4 + 2 + 4 + 4 * params.length);
        b.putInt(1).putShort((short) code).putInt(tx);
        for (int p : params) {
            b.putInt(p);
        }
        try {
            send(command, OPERATION_REQUEST, b.array());
        } catch (IOException e) {
            throw new PtpIpException(e.toString());
        }
        return tx;
    }

    private static void checkResponse(Packet p, int tx) throws PtpIpException {
        int code = p.payload.getShort() & 0xFFFF;
        if (code != RESPONSE_OK || p.payload.getInt() != tx) {
            throw new PtpIpException("response 0x" + Integer.toHexString(code));
        }
    }

    public static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static void send(Socket socket, int type, byte[] payload) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(buffer(8).putInt(8 + payload.length).putInt(type).array());
        out.write(payload);
        out.flush();
    }

    public static Packet read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] head = new byte[8];
        new DataInputStream(in).readFully(head);
        ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int length = h.getInt();
        int type = h.getInt();
        byte[] payload = new byte[length - 8];
        new DataInputStream(in).readFully(payload);
        return new Packet(type, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
    }

    public static class Packet {
        public final int type;
        public final ByteBuffer payload;

        Packet(int type, ByteBuffer payload) {
            this.type = type;
            this.payload = payload;
        }
    }
}
