/*
 * STAND-IN, not the real servers: one small HTTPS server on 127.0.0.1:443 that answers for the
 * update server (www./dev.updates.example) and the relay servlet (www./dev.relay-server.example)
 * that the updater calls, so that an update can run on this machine. Started by stubs/run.sh.
 *
 * It serves the release zips in the folder given on its command line, HEAD and GET
 * /downloads/NAME, and answers the relay's GET_MD5_CHECKSUM requests (action code 3) from that
 * folder's MD5SUMS, a list in the format that md5sum writes. Each request is logged to standard
 * output as: Host METHOD path.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import gui.StringCrypto;

public final class UpdateServer {

	private static final String RELAY_PATH = "/relay_servlets/servlet/RelayHQ3";

	private final File folder;

	private UpdateServer(final File folder) {

		this.folder = folder;

	}

	public static void main(final String[] args) throws IOException {

		final UpdateServer server = new UpdateServer(new File(args[0]));
		// The key store comes from -Djavax.net.ssl.keyStore, set by run.sh.
		final ServerSocket socket = SSLServerSocketFactory.getDefault().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Serving " + server.folder.getAbsolutePath() + " on https://127.0.0.1:443");

		while (true) {
			final Socket client = socket.accept();
			new Thread(() -> server.serve(client)).start();
		}

	}

	private void serve(final Socket client) {

		try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {

			final String[] requestLine = readLine(in).split(" ");
			final Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				final int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			final byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			final String method = requestLine[0], path = requestLine[1];
			System.out.println(headers.get("host") + " " + method + " " + path);

			final File file = new File(this.folder, path.substring(path.lastIndexOf('/') + 1));
			if (path.startsWith("/downloads/") && file.isFile()) {
				respond(out, "200 OK", "application/zip", file.length());
				if (method.equals("GET"))
					Files.copy(file.toPath(), out);
			} else if (path.equals(RELAY_PATH) && method.equals("POST")) {
				final byte[] reply = relay(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				respond(out, "200 OK", "text/plain", reply.length);
				out.write(reply);
			} else {
				respond(out, "404 Not Found", "text/plain", 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the status line and headers itself, so that Content-Length is spelled as the
	 * updater looks for it.
	 */
	private static void respond(final OutputStream out, final String status, final String type, final long length) throws IOException {

		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
			+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));

	}

	private static String readLine(final InputStream in) throws IOException {

		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
			if (b != '\r')
				line.write(b);
		return line.toString(StandardCharsets.ISO_8859_1);

	}

	/**
	 * Answers an encrypted relay request with an encrypted reply whose root has the request's
	 * name and confirm attribute: a response child with the md5 for a known file, else a message.
	 */
	private String relay(final String encrypted) throws Exception {

		final String xml = StringCrypto.getDefaultInstance().decrypt(encrypted);
		if (xml == null)
			return "null";

		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		final Element request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		final Element action = (Element) request.getElementsByTagName("request").item(0);

		final Document reply = factory.newDocumentBuilder().newDocument();
		final Element root = reply.createElement(request.getTagName());
		root.setAttribute("confirm", request.getAttribute("confirm"));
		reply.appendChild(root);

		final String md5 = action.getAttribute("action").equals("3") ? md5Of(action.getAttribute("filename")) : null;
		final Element child = reply.createElement(md5 != null ? "response" : "message");
		if (md5 != null)
			child.setAttribute("md5", md5);
		else
			child.setAttribute("value", "unknown request or file");
		root.appendChild(child);

		final StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(text));
		return StringCrypto.getDefaultInstance().encrypt(text.toString());

	}

	/**
	 * Looks the name up in MD5SUMS: lines of "md5  name", or "md5 *name" for binary mode.
	 */
	private String md5Of(final String name) throws IOException {

		for (final String line : Files.readAllLines(new File(this.folder, "MD5SUMS").toPath())) {
			final String[] fields = line.trim().split("\\s+", 2);
			if (fields.length == 2 && fields[1].replaceFirst("^\\*", "").equals(name))
				return fields[0];
		}
		return null;

	}

}
