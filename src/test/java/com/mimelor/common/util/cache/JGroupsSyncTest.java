/*
 * Starts CachePeer as a second JVM with the same class path and oapath, then talks to it over its
 * standard streams. Each command line sent to it is answered by one line starting with "="; other
 * lines are skipped. Setup reads the peer's first answer before creating the local cache and
 * InfoListMaskCache, and then requires the cache_sync_channel view to hold at least two members.
 * Each test changes values locally and polls the peer until it reports the expected result.
 */
package com.mimelor.common.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimelor.common.util.CommonCache;
import com.mimelor.test.CachePeer;
import com.mimelor.test.TestDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two instances on this machine, this JVM and a CachePeer, joined by the shipped udp.xml on 127.0.0.1. */
public class JGroupsSyncTest {

    private static Process peer;
    private static PrintWriter toPeer;
    private static BufferedReader fromPeer;
    private static CommonCache cache;

    @BeforeClass
    public static void startTwoInstances() throws Exception {
        TestDatabase.useConfig("");
        TestDatabase.bind(false);
        // The peer is launched with the same java executable that runs this JVM.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        peer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Doapath=" + System.getProperty("oapath"), "-Djava.net.preferIPv4Stack=true",
                CachePeer.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Autoflush sends each println at once; without it a command could stay buffered while
        // answer() blocks waiting for its reply.
        toPeer = new PrintWriter(peer.getOutputStream(), true);
        fromPeer = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        // This consumes the peer's first answer line before any command is sent, so later answers
        // line up with their commands.
        answer();
        cache = CommonCache.getInstance();
        InfoListMaskCache.getInstance();
        assertTrue(JChannelPool.getInstance().getChannel("cache_sync_channel").getView().size() >= 2);
    }

    @AfterClass
    public static void stopPeer() {
        peer.destroy();
    }

    @Test
    public void changesAndRemovalsReachTheOtherInstance() throws Exception {
        cache.setCache("sync", "k", (Object) "v1");
        assertEquals("v1", peerAnswers("get sync k", "v1"));
        cache.setCache("sync", "k", (Object) "v2");
        assertEquals("v2", peerAnswers("get sync k", "v2"));
        // Setting null also propagates, and the peer reports it as the text "null".
        cache.setCache("sync", "k", (Object) null);
        assertEquals("null", peerAnswers("get sync k", "null"));
    }

    @Test
    public void refreshesClearTheOtherInstance() throws Exception {
        cache.setCache("fresh", "k", (Object) "v");
        cache.setCache("fresh", "j", (Object) "w");
        assertEquals("w", peerAnswers("get fresh j", "w"));
        cache.refresh("fresh", "k");
        assertEquals("null", peerAnswers("get fresh k", "null"));
        cache.refreshGroup("fresh");
        assertEquals("null", peerAnswers("get fresh j", "null"));
    }

    @Test
    public void readIdsAreSharedWithTheOtherInstance() throws Exception {
        InfoListMaskCache mask = InfoListMaskCache.getInstance();
        mask.addId(5);
        mask.addId(9);
        assertTrue(mask.hasId(5));
        assertEquals("true", peerAnswers("has 5", "true"));
        mask.removeId(9);
        assertFalse(mask.hasId(9));
        assertEquals("false", peerAnswers("has 9", "false"));
        // From 3_5_7_, fixCookie drops 5, which the mask holds, and returns 3_7_; the checks after
        // it show that 5 has also left the mask on both instances.
        assertEquals("3_7_", mask.fixCookie("3_5_7_"));
        assertFalse(mask.hasId(5));
        assertEquals("false", peerAnswers("has 5", "false"));
    }

    /** Asks until the peer gives the expected answer, for at most five seconds; returns its last answer. */
    private static String peerAnswers(String command, String expected) throws Exception {
        String answer = null;
        // The loop makes at most 50 tries: the first is sent at once and the rest 100 ms apart.
        for (int i = 0; i < 50 && !expected.equals(answer); i++) {
            if (i > 0) {
                Thread.sleep(100);
            }
            toPeer.println(command);
            answer = answer();
        }
        return answer;
    }

    private static String answer() throws Exception {
        for (String line = fromPeer.readLine(); line != null; line = fromPeer.readLine()) {
            if (line.startsWith("=")) {
                return line.substring(1);
            }
        }
        // readLine returns null at end of stream, which happens once the peer process has exited.
        throw new IllegalStateException("the peer has ended");
    }
}
