package gui;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/************************************************************************************************
 * XML writing fun.
 * Builds a DOM document in memory and serializes it as UTF-8 onto the target
 * writer or output stream.  <code>getOrCreateRootElement</code> creates the single
 * root element on first use and returns it afterwards.
 ***********************************************************************************************/
public final class XmlRequestWriter {

	private LSSerializer serializer;
	private LSOutput output;
	private Document document;
	private Element rootElement;
	/**
	 * Closed by finish, so nothing should be written to it afterwards.
	 */
	private final Object target;

	/**
	 * Sets up the document and the serializer.
	 *
	 * @param target  Where the output is written.
	 */
	public XmlRequestWriter(final Writer target) {

		this.target = target;

		// Setup failures are only printed. The fields they would set stay null, so later calls on
		// this writer then fail.
		try {

			// DOM document
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			this.document = factory.newDocumentBuilder().newDocument();

			// Registry and bootstrap
			final DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			// Requests the DOM Load and Save feature, which supplies the serializer and the output
			// object.
			final DOMImplementationLS implementation = (DOMImplementationLS) registry.getDOMImplementation("LS");

			serializer = implementation.createLSSerializer();
			output = implementation.createLSOutput();
			// The serializer also writes this encoding into the XML declaration.
			output.setEncoding("UTF-8");

			// Where do we output?
			if (this.target instanceof OutputStream) {

				this.output.setByteStream((OutputStream) this.target);

			} else if (this.target instanceof Writer) {

				this.output.setCharacterStream((Writer) this.target);

			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the XML constructed in memory onto the target and closes the stream.
	 */
	public final void finish() {

		// Call once, after every element is attached. It writes and then closes the target, so a
		// second call writes to a closed stream.
		this.serializer.write(this.document, this.output);

		try {

			if (this.target instanceof OutputStream) {

				((OutputStream) this.target).close();

			} else if (this.target instanceof Writer) {

				((Writer) this.target).close();

			}

		} catch (IOException e) {

			e.printStackTrace();

		}

	}

	/**
	 * The first call fixes the root name. Later calls return that same element whatever name they
	 * pass, so "a" then "b" still gives <a>.
	 */
	public final Element getOrCreateRootElement(final String name) {

		if (this.rootElement == null) {

			this.rootElement = this.document.createElement(name);
			this.document.appendChild(this.rootElement);
			return this.rootElement;

		}

		return this.rootElement;

	}

	public final Element createElement(final String name) {

		// The element is created detached. Callers must append it to a parent, or it is not
		// serialized.
		return this.document.createElement(name);

	}

}
