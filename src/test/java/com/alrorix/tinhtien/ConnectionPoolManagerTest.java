/*
 * Tests the shared ConnectionPoolManager singleton with real sockets to a local LanPrinter: a
 * released socket goes to the next acquirer, a second socket released while the pooled one is out
 * gets closed, and a socket held past the keep-alive is not closed under its holder.
 */
package com.alrorix.tinhtien;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.UUID;

import lanprinter.LanPrinter;

/** ConnectionPoolManager: which pooled socket a caller gets, and which sockets are closed. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPoolManagerTest {
    private final ConnectionPoolManager pool = ConnectionPoolManager.getInstance();
    /**
     * A fresh key per test instance keeps entries in the shared singleton from leaking between
     * tests.
     */
    private final String printerIP = "printer-" + UUID.randomUUID();
    private LanPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new LanPrinter(0, null);
    }

    @After
    public void tearDown() throws Exception {
        // Drops this key's entry from the singleton before the local server closes.
        pool.closeConnection(printerIP);
        printer.close();
    }

    private Socket connect() throws Exception {
        return new Socket("127.0.0.1", printer.getPort());
    }

    @Test
    public void busyEntryKeepsItsSocketAndAnotherReleasedOneIsClosed() throws Exception {
        Socket pooled = connect();
        pool.releaseConnection(printerIP, pooled);
        assertSame(pooled, pool.acquireConnection(printerIP));
        // The one pooled socket for this key is out, so a second acquire gets null.
        assertNull(pool.acquireConnection(printerIP));

        // the second caller opened its own socket while the pooled one was busy
        Socket own = connect();
        pool.releaseConnection(printerIP, own);
        assertTrue(own.isClosed());
        assertNull(pool.acquireConnection(printerIP));

        pool.releaseConnection(printerIP, pooled);
        assertSame(pooled, pool.acquireConnection(printerIP));
        assertFalse(pooled.isClosed());
    }

    @Test
    public void socketHeldPastTheKeepAliveStaysOpen() throws Exception {
        Socket socket = connect();
        pool.releaseConnection(printerIP, socket);
        assertSame(socket, pool.acquireConnection(printerIP));

        Thread.sleep(7500); // keep-alive 5 s, cleanup every 2 s
        // The socket was out for the whole wait, so the cleanup passes in that window must leave
        // it open.
        assertFalse(socket.isClosed());
        pool.releaseConnection(printerIP, socket);
        assertSame(socket, pool.acquireConnection(printerIP));
    }
}
