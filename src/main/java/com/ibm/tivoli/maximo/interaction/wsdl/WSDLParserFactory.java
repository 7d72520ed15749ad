package com.ibm.tivoli.maximo.interaction.wsdl;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.xml.sax.InputSource;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Gives the parser of WSDL documents. The WSDL is read by wsdl4j, the schemas of its types
 * (those of imported WSDL documents included) by XmlSchema.
 */
public class WSDLParserFactory
{
	/**
	 * A WSDL parser.
	 */
	public static WSDLParserFactory getWSDLParser()
	{
		return new WSDLParserFactory();
	}

	/**
	 * Reads a WSDL document; imports are resolved against the source's system id (or the working
	 * directory when it has none).
	 */
	public WSDLInfo parse(InputSource source) throws MXException
	{
		try
		{
			WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
			reader.setFeature("javax.wsdl.verbose", false);
			Definition definition = reader.readWSDL(source.getSystemId(), source);
			XmlSchemaCollection schemas = new XmlSchemaCollection();
			readSchemas(definition, schemas, new HashSet<Definition>());
			return new WSDLInfo(definition, schemas);
		}
		catch (WSDLException | RuntimeException e)
		{
			throw new MXApplicationException("iface", "wsdlparseerror", new String[] { e.getMessage() }, e);
		}
	}

	private void readSchemas(Definition definition, XmlSchemaCollection schemas, Set<Definition> done)
	{
		if (!done.add(definition))
			return;
		// schema locations are resolved against the document, or the working directory for a document read from a stream
		String base = definition.getDocumentBaseURI() != null ? definition.getDocumentBaseURI() : new File("").getAbsoluteFile().toURI().toString();
		if (definition.getTypes() != null)
			for (Object ext : definition.getTypes().getExtensibilityElements())
				if (ext instanceof Schema)
					schemas.read(((Schema) ext).getElement(), base + "#schema" + schemas.getXmlSchemas().length);
		for (Object imports : definition.getImports().values())
			for (Object imp : (List<?>) imports)
				if (((Import) imp).getDefinition() != null)
					readSchemas(((Import) imp).getDefinition(), schemas, done);
	}
}
