/*
 * Subclasses put attributes in requestParams and call sendRequest, which chains the other steps.
 * contactServer picks the dev or www host from the GUI, buildRequestXml assembles and encrypts the
 * body, readStream collects the reply text, and parseXml turns the decrypted text into a root
 * element. A bad URL, a network error, an unreadable reply or a server error all leave the stored
 * response null, so callers must check getResponse for null.
 */
package gui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/************************************************************************************************
 * <p>Generalized Relay Request.
 * <p>Builds an encrypted XML request for the relay servlet, posts it and keeps the
 * decrypted XML response.
 ***********************************************************************************************/
public abstract class RelayRequest {

	/**
	 * Its numeric code becomes the action attribute of the request element.
	 */
	private final RequestAction action;
	/**
	 * Subclasses fill this before sendRequest. Each key becomes an attribute of the request
	 * element, so keys must be legal XML attribute names.
	 */
	protected final HashMap<String, String> requestParams = new HashMap<String, String>();
	
	/**
	 * Source of the development flag that chooses the host, and of the log that every step writes
	 * to.
	 */
	private final UpdaterGUI updater;
	/**
	 * Null until sendRequest runs, and null again after any failed exchange.
	 */
	private Element response;

	protected RelayRequest(UpdaterGUI updater, RequestAction action) {
		this.updater = updater;
		this.action = action;
	}

	/**
	 * Each call replaces the previous response, even with null on failure.
	 */
	public final void sendRequest() {
		this.response = this.contactServer();
	}

	private Element contactServer() {

		// Determine URL
		URL url = null;
		try {
			// Development mode gives the dev host, otherwise www; the servlet path is the same for
			// both.
			final String address =
				"https://" +
				(this.updater.isDevelopment() ? "dev" : "www") +
				".relay-server.example/relay_servlets/servlet/RelayHQ3";
			this.updater.appendLog("Contacting: " + address);
			url = new URL(address);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		// Network work
		try {
			// If URL is null then STOP!
			if (url == null) return null;

			// Open connection
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");

			// Build xml
			final String body = this.buildRequestXml();
			this.updater.appendLog("Request: " + body);
			// Content-length must count encoded bytes, not characters, so the body is encoded once
			// here and this same array is written below.
			final byte[] bytes = body.getBytes("UTF-8");
			connection.setRequestProperty("Content-length", Integer.toString(bytes.length));
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Write it
			final OutputStream responseOut = connection.getOutputStream();
			final BufferedOutputStream output = new BufferedOutputStream(responseOut);
			output.write(bytes);

			// Close streams
			output.close();
			responseOut.close();

			// Read value from servlet
			final String response = RelayRequest.readStream(connection.getInputStream());

			// If servlet returned nothing
			if (response == null || response.equals("null")) return null;

			// Decrypt response
			final String decryptedResponse = StringCrypto.getDefaultInstance().decrypt(response);

			// Verify decryption
			if (decryptedResponse == null || !decryptedResponse.contains("$Official_iChemLabs_Relay")) return null;
			// The reply is logged only after it passes the confirmation-marker check.
			this.updater.appendLog("Response: " + decryptedResponse);

			// Parse it as xml
			final Element xml = RelayRequest.parseXml(decryptedResponse);
			// Null here means the decrypted text was not well-formed XML.
			if (xml == null) return null;

			// If session is no longer valid
			if (xml.getChild("error") != null &&
				xml.getChild("error").getAttributeValue("value").equals("invalid session")) return null;

			// If decrypted xml carries a message we give up
			if (xml.getChild("message") != null) return null;

			// If we get here the data is good :P
			return xml;

		} catch (SocketTimeoutException e) {

			// Timeouts, unknown hosts and other I/O errors are all swallowed and turned into a
			// null response.
			return null;

		} catch (UnknownHostException e) {

			return null;

		} catch (IOException e) {

			return null;

		}

	}

	/**
	 * The root carries a confirm marker, with user, product and request children; the request
	 * element holds the action code plus one attribute per requestParams entry. If writing fails,
	 * whatever text was produced is still encrypted and returned.
	 */
	private String buildRequestXml() {

		final StringWriter strWriter = new StringWriter();

		//noinspection OverlyBroadCatchBlock
		try {
			final BufferedWriter outputWriter = new BufferedWriter(strWriter);
			final XmlRequestWriter writer = new XmlRequestWriter(outputWriter);

			// Root element and confirmation piece
			final org.w3c.dom.Element root = writer.getOrCreateRootElement("ichemlabs_relay");
			// The decrypted reply must contain this same marker, or contactServer discards it.
			root.setAttribute("confirm", "$Official_iChemLabs_Relay");

			// User info
			final org.w3c.dom.Element userInfo = writer.createElement("user_information");
			userInfo.setAttribute("os_name", System.getProperty("os.name"));
			userInfo.setAttribute("os_version", System.getProperty("os.version"));
			userInfo.setAttribute("java_version", System.getProperty("java.runtime.version"));
			root.appendChild(userInfo);

			// Product info
			final org.w3c.dom.Element productInfo = writer.createElement("product_information");
			productInfo.setAttribute("product", "Examplesoft Updater");
			productInfo.setAttribute("version", UpdaterGUI.getUpdaterVersion());
			root.appendChild(productInfo);

			// Request information
			final org.w3c.dom.Element requestInfo = writer.createElement("request");
			requestInfo.setAttribute("action", Integer.toString(this.action.getCode()));
				// A parameter named action would replace the action attribute set just above.
				for (final String param : this.requestParams.keySet())
					requestInfo.setAttribute(param, this.requestParams.get(param));
			root.appendChild(requestInfo);

			// Serializes the DOM as UTF-8 into strWriter; the encryption below reads what it
			// holds.
			writer.finish();

			outputWriter.close();
			strWriter.close();

		} catch (IOException e) {

			e.printStackTrace();

		}

		// Encrypt Document
		return StringCrypto.getDefaultInstance().encrypt(strWriter.toString());

	}

	/**
	 * Joins lines with single newlines, dropping the original line endings and any trailing
	 * newline, so an empty body yields an empty string and never null. Bytes are decoded with the
	 * platform default charset.
	 */
	private static String readStream(InputStream in) throws IOException {

		final StringBuilder contents = new StringBuilder();
		final BufferedInputStream inputStream = new BufferedInputStream(in);
		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		final BufferedReader inputReader = new BufferedReader(inputStreamReader);

		String buffer;
		while ((buffer = inputReader.readLine()) != null) {

			if (contents.length() > 0)
				contents.append("\n");
			contents.append(buffer);

		}

		in.close();
		inputStream.close();
		inputStreamReader.close();
		inputReader.close();

		return contents.toString();

	}

	private static Element parseXml(final String xml) {

		//noinspection OverlyBroadCatchBlock
		try {

			final StringReader stringReader = new StringReader(xml);
			final BufferedReader reader = new BufferedReader(stringReader);

			// Non-validating parser: no DTD check is made against the reply.
			final SAXBuilder builder = new SAXBuilder(false);
			// Do not resolve external entities from the response
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final Document document = builder.build(reader);
			reader.close();
			stringReader.close();

			// Any read or parse error prints its stack trace and falls through to the null return
			// below.
			return document.getRootElement();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	public final Element getResponse() {

		return this.response;

	}

}
