/*
 * Checks whether an XML file on disk conforms to a W3C XML Schema and answers with a boolean. The
 * SAX parser is set up with the compiled schema attached, and external entities and external DTD
 * loading are turned off. A private ErrorHandler counts errors and fatal errors during the parse.
 * The file counts as valid only if that count stays at zero. The file's encoding is taken from a
 * UTF-8 check, with GB18030 used otherwise.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class ValidateUtil {
	
	/**
	 * Collects parse problems without throwing, so the parse can go on after an error. Warnings
	 * are ignored entirely.
	 */
	private static class ValidateHandler implements ErrorHandler {
		/**
		 * Counts errors plus fatal errors. A fresh handler is created for each validation, so
		 * counts never carry over between files.
		 */
		private int count = 0;

		private void markException(SAXParseException e) {
			count++;
		}

		@Override
		public void error(SAXParseException exception) throws SAXException {
			markException(exception);
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			markException(exception);
		}

		@Override
		public void warning(SAXParseException exception) throws SAXException {
		}

		/**
		 * Valid means no error or fatal error was reported; warnings do not affect the result.
		 */
		public boolean isValid() {
			if (count < 1)
				return true;
			return false;
		}

	}
	
	/**
	 * 兼容制定编码
	 * @param xmlPath
	 * @param schemaPath
	 * @return
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static boolean isXMLMatchSchema(String xmlPath,String schemaPath) throws SAXException, ParserConfigurationException  {
		// If the schema file cannot be opened, the stack trace is printed and false is returned
		// instead of an exception.
		boolean flag = false;
		try {
			flag = isXMLMatchSchema(xmlPath,new FileInputStream(schemaPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	public static boolean isXMLMatchSchema(String xmlPath, InputStream shemaStream) throws SAXException,
	ParserConfigurationException {
		boolean valid = false;
		ValidateHandler handler = new ValidateHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// This only turns off DTD validation; schema validation still happens through the schema
		// set below.
		factory.setValidating(false); // 验证模式关闭
		factory.setNamespaceAware(true);
		// 禁止解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SchemaFactory schemaFactory = SchemaFactory
				.newInstance("http://www.w3.org/2001/XMLSchema");
		// Building the schema can throw SAXException for a malformed schema, and that exception
		// propagates to the caller.
		factory.setSchema(schemaFactory.newSchema(new Source[] { new StreamSource(shemaStream) }));
		
		SAXParser saxParser = factory.newSAXParser();
		XMLReader reader = saxParser.getXMLReader();
		reader.setErrorHandler(handler);

		// If isUTF8Encoding returns null, the file is read as GB18030.
		String encoding = FileCharsetDetector.isUTF8Encoding(xmlPath);
		if (encoding == null) {
			encoding = "GB18030";
		}
		
		try {
			InputSource s = new InputSource(FileUtil.getExcludeBomInputStream(xmlPath, encoding));
			// A SAXException that the parser throws itself, rather than reporting it to the
			// handler, is not caught here and propagates.
			reader.parse(s);
		} catch (IOException e) {
			// An unreadable XML file counts as not matching rather than raising an error.
			return false;
		}
		valid = handler.isValid();
		return valid;
	}
}
