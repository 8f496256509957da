/*
 * Test helper that runs AdServer in a separate JVM and collects what it prints. start picks a free
 * port, waits for the "AdServer listening" line, and then starts a daemon thread that appends each
 * later output line to requests. That is the request line of every ad call, plus any error lines,
 * since stderr is merged. start also points https.proxyPort at that port, so it must run before
 * any ad is loaded, and stop ends the process. await drives Robolectric's main looper while
 * polling, so callbacks posted to the main thread are delivered.
 */
package io.obtetix.suezx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/AdServer.java, the ad-server stand-in, in a JVM of its own on a free port, points
 * https.proxyPort at it and collects the request lines that it prints.
 */
public final class AdServerStandIn
{
	/**
	 * Shared by every test in the JVM and never cleared. Tests compare its size, or take its last
	 * element, around each load.
	 */
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	private static Process process;

	public static void start() throws IOException
	{
		int port;
		// Binding port 0 makes the system choose a free port. The socket is closed again so that
		// the child process can bind that port itself.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		process = new ProcessBuilder(java, "stubs/AdServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the child prints its first line. A null means the process exited before
		// printing anything.
		String ready = out.readLine();
		if (ready == null || !ready.startsWith("AdServer listening"))
		{
			throw new IOException("the ad-server stand-in did not start: " + ready);
		}
		Thread reader = new Thread(() ->
		{
			try
			{
				for (String line; (line = out.readLine()) != null; )
				{
					requests.add(line);
				}
			}
			catch (IOException ignored)
			{
			}
		});
		// As a daemon, this thread does not keep the test JVM alive once the child's output stays
		// open.
		reader.setDaemon(true);
		reader.start();
		System.setProperty("https.proxyPort", String.valueOf(port));
	}

	public static void stop()
	{
		process.destroy();
	}

	/** Runs the main looper's tasks until the condition holds, for at most 20 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		// The limit is 20 seconds from the first check. Each pass runs queued main-thread tasks
		// and then sleeps 10 ms, so worker threads doing network calls can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
