package lanprinter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands in for a LAN printer (a device): a TCP server on this machine that answers each DLE EOT n
 * (0x10 0x04 n) with its status byte and keeps all it receives, in memory and, when given, in a
 * file. Run by hand: java stubs/printer/lanprinter/LanPrinter.java [port] [file]
 */
public class LanPrinter implements Closeable {
    /** Online (0x08 clear), paper present (0x04 set), no error (0x20, 0x40 clear); 0x12 are fixed bits. */
    public static final int READY = 0x16;

    public volatile int status = READY;
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final OutputStream file;

    public LanPrinter(int port, String file) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.file = file == null ? null : new FileOutputStream(file, true);
        Thread acceptor = new Thread(this::accept, "LanPrinter-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** All bytes received so far, from every connection. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "LanPrinter-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int previous = -1;
            int beforePrevious = -1;
            for (int b = in.read(); b != -1; b = in.read()) {
                keep(b);
                if (beforePrevious == 0x10 && previous == 0x04) {
                    // Every n gets this same byte here, while an ESC/POS printer answers DLE EOT 1
                    // to 4 with a different status byte for each.
                    out.write(status);
                    out.flush();
                }
                beforePrevious = previous;
                previous = b;
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private synchronized void keep(int b) throws IOException {
        received.write(b);
        if (file != null) {
            file.write(b);
            file.flush();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (file != null) {
            file.close();
        }
    }

    public static void main(String[] args) throws Exception {
        LanPrinter printer = new LanPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100,
                args.length > 1 ? args[1] : "printer-received.bin");
        System.out.println("LAN printer stand-in listening on 127.0.0.1:" + printer.getPort());
        Thread.currentThread().join();
    }
}
