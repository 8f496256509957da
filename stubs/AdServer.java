/*
 * A stand-in for the ad server, not the ad service itself: it lets the library's requests be
 * answered on this machine, for the tests and the example.
 *
 * Run it from the repository root as a JVM of its own: java stubs/AdServer.java <port>
 * (not inside a Robolectric JVM, whose security providers break a TLS server's handshake).
 *
 * It takes a proxy's CONNECT for any host and answers 200, then serves TLS on that connection with
 * the self-signed key in stubs/adserver.p12 (password: standin), made once with
 *   keytool -genkeypair -alias adserver -keyalg RSA -keysize 2048 -validity 36500
 *     -dname CN=ad-server-stand-in -ext SAN=dns:ad.tpmn.io,dns:ads.example
 *     -keystore stubs/adserver.p12 -storetype PKCS12 -storepass standin
 * The library is pointed at it by settings alone: https.proxyHost=127.0.0.1,
 * https.proxyPort=<port>, and that file as javax.net.ssl.trustStore (type PKCS12).
 *
 * For each GET it prints the request line, then answers with the creative in stubs/ads/ whose
 * name, less its extension, is the request's ii: 200 and the file's bytes, or 204 when there is
 * none.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AdServer
{
	private static final char[] PASSWORD = "standin".toCharArray();
	private static final File ADS = new File("stubs/ads");

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/adserver.p12"))
		{
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		SSLSocketFactory factory = tls.getSocketFactory();

		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
		{
			System.out.println("AdServer listening on 127.0.0.1:" + port);
			while (true)
			{
				Socket socket = server.accept();
				new Thread(() -> serve(socket, factory)).start();
			}
		}
	}

	private static void serve(Socket socket, SSLSocketFactory factory)
	{
		try (Socket plain = socket)
		{
			String connect = readHead(plain.getInputStream());
			if (!connect.startsWith("CONNECT "))
			{
				plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			plain.getOutputStream().flush();

			try (SSLSocket secure = (SSLSocket) factory.createSocket(plain, null, plain.getPort(), false))
			{
				secure.setUseClientMode(false);
				String requestLine = readHead(secure.getInputStream()).split("\r\n", 2)[0];
				System.out.println(requestLine);
				System.out.flush();

				File creative = findCreative(query(requestLine, "ii"));
				OutputStream out = secure.getOutputStream();
				if (creative == null)
				{
					out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				else
				{
					byte[] body = Files.readAllBytes(creative.toPath());
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (creative.getName().endsWith(".json") ? "application/json" : "text/html")
							+ "; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(body);
				}
				out.flush();
			}
		}
		catch (IOException e)
		{
			System.err.println("AdServer: " + e);
		}
	}

	/** Reads a request's head, up to the blank line, byte by byte so that nothing after it is taken. */
	private static String readHead(InputStream in) throws IOException
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
		{
			head.write(b);
			if (b == '\n' && head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n"))
			{
				break;
			}
		}
		return head.toString(StandardCharsets.US_ASCII);
	}

	/** The value of one parameter in the request line's query, or "" when it has none. */
	private static String query(String requestLine, String name)
	{
		String[] parts = requestLine.split(" ");
		int start = parts.length > 1 ? parts[1].indexOf('?') : -1;
		if (start < 0)
		{
			return "";
		}
		for (String pair : parts[1].substring(start + 1).split("&"))
		{
			if (pair.startsWith(name + "="))
			{
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	/** The file in stubs/ads/ whose name, less its extension, is the given id. */
	private static File findCreative(String id)
	{
		File[] files = ADS.listFiles();
		if (files == null || id.isEmpty())
		{
			return null;
		}
		for (File file : files)
		{
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if ((dot < 0 ? name : name.substring(0, dot)).equals(id))
			{
				return file;
			}
		}
		return null;
	}
}
