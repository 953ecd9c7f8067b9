package com.draravia.bishanstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the app's tests: the stand-in server, the "DATA" preferences, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static Process server;
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /** Runs the stand-in server of stubs/ as its own process; it ends when this test JVM does. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) return;
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dfile.encoding=UTF-8",
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "server.StubServer").redirectErrorStream(true).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    /** Sends every request to a closed port, as when the server can't be reached. */
    static void cutOffServer() {
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
    }

    @After
    public void reconnectServer() {
        ProxySelector.setDefault(DIRECT);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    /** The message of the alert dialog shown last. */
    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper, with short real pauses for background threads, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
