// Stand-in for the host's deployment descriptor reader: unmarshals a descriptor file through JAXB into its bindings, whatever schema version's namespace it uses.
package jeus.deploy.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

import jeus.deploy.archivist.AbstractArchive;

public abstract class DeploymentDescriptorFile {
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

	private final String directory;
	private final String fileName;

	protected DeploymentDescriptorFile(String directory, String fileName) {
		this.directory = directory;
		this.fileName = fileName;
	}

	/** Path of the descriptor inside a module, e.g. WEB-INF/web.xml. */
	public String getDeploymentDescriptorPath() {
		return directory + "/" + fileName;
	}

	/** ObjectFactory class of the bindings the descriptor is read into. */
	protected abstract Class<?> getObjectFactoryClass();

	/** The root binding type, or null to take whatever root element the bindings know. */
	protected Class<?> getRootType() {
		return null;
	}

	/** Reads a descriptor; elements of any namespace are read as those of the bindings' namespace. */
	public Object getDeploymentDescriptor(InputStream in) throws IOException, JAXBException, SAXException {
		Class<?> factory = getObjectFactoryClass();
		JAXBContext context = CONTEXTS.computeIfAbsent(factory, f -> {
			try {
				return JAXBContext.newInstance(f);
			} catch (JAXBException e) {
				throw new IllegalStateException(e);
			}
		});
		XmlSchema schema = factory.getPackage().getAnnotation(XmlSchema.class);
		SAXSource source = new SAXSource(namespaceFilter(schema == null ? "" : schema.namespace()), new InputSource(in));
		Object result = getRootType() == null ? context.createUnmarshaller().unmarshal(source)
				: context.createUnmarshaller().unmarshal(source, getRootType());
		return result instanceof JAXBElement ? ((JAXBElement<?>) result).getValue() : result;
	}

	/** Reads the descriptor at its path inside the archive; null when the archive has none. */
	public Object getDeploymentDescriptor(AbstractArchive archive) throws IOException, JAXBException, SAXException {
		try (InputStream in = archive.getEntry(getDeploymentDescriptorPath())) {
			return in == null ? null : getDeploymentDescriptor(in);
		}
	}

	/** The descriptor text of the module at the given path, or null when it has none. */
	public String getDescriptorString(String modulePath) throws IOException {
		File file = new File(modulePath, getDeploymentDescriptorPath());
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	private static XMLReader namespaceFilter(final String namespace) throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		return new XMLFilterImpl(reader) {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				super.startElement(namespace, localName, localName, atts);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				super.endElement(namespace, localName, localName);
			}
		};
	}
}
