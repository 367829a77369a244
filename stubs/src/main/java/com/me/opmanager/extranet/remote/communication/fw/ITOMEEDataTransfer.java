// Stand-in for the communication framework between server processes:
// sends a DataObject to another server over a loopback TCP connection and receives them.
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ITOMEEDataTransfer {

    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();
    private static final Map<Integer, ModuleListener> LISTENERS = new ConcurrentHashMap<>();
    private static final int TIMEOUT_MS = 60_000;

    /** What travels on one connection. */
    private record Envelope(int moduleId, DataObject dataObject) implements Serializable {
    }

    private ServerSocket serverSocket;

    private ITOMEEDataTransfer() {
    }

    public static ITOMEEDataTransfer getInstance() {
        return INSTANCE;
    }

    /** The one registry shared by both registration entry points. */
    public static void register(int moduleId, ModuleListener listener) {
        LISTENERS.put(moduleId, listener);
    }

    /** Probe to central (port comm.central.port); the sender's region is written into the DataObject. */
    public void sendData(DataObject d, int moduleId, int priority) throws Exception {
        send(port("comm.central.port", "central"), d, moduleId);
    }

    /** Central to the probe of regionId (port comm.region.<regionId>.port). */
    public void sendData(String regionId, DataObject d, int moduleId, boolean b) throws Exception {
        send(port("comm.region." + regionId + ".port", "region " + regionId), d, moduleId);
    }

    private static int port(String property, String target) throws Exception {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            throw new Exception("No port configured for " + target + " (" + property + ")");
        }
        return Integer.parseInt(value.trim());
    }

    /** Returns once the receiver has acknowledged; any connection failure throws. */
    private static void send(int port, DataObject d, int moduleId) throws Exception {
        d.setRegionID(System.getProperty("nms.region"));
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(TIMEOUT_MS);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new Envelope(moduleId, d));
            out.flush();
            new ObjectInputStream(socket.getInputStream()).readObject();
        }
    }

    /** Called once by the server start: listens on 127.0.0.1:comm.port. */
    public synchronized void startListening() {
        if (serverSocket != null) {
            return;
        }
        String value = System.getProperty("comm.port");
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("comm.port is not set");
        }
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(value.trim())));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on 127.0.0.1:" + value, e);
        }
        Thread acceptor = new Thread(this::acceptLoop, "comm-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            Envelope message;
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(TIMEOUT_MS);
                message = (Envelope) new ObjectInputStream(socket.getInputStream()).readObject();
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(EEFrameworkUtil.sendACKResponse());
                out.flush();
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Failed to receive a message", e);
                continue;
            }
            ModuleListener listener = LISTENERS.get(message.moduleId());
            if (listener == null) {
                String text = "No listener for module " + message.moduleId() + "; message dropped";
                OpManagerLogger.DISTERR.fail(text, new IllegalStateException(text));
                continue;
            }
            // A new thread per message, so the sender never waits for the listener's work.
            new Thread(() -> deliver(listener, message), "comm-module-" + message.moduleId()).start();
        }
    }

    private static void deliver(ModuleListener listener, Envelope message) {
        try {
            listener.setRequest(message.dataObject());
        } catch (Throwable t) {
            OpManagerLogger.DISTERR.fail("Listener for module " + message.moduleId() + " failed", t);
        }
    }
}
