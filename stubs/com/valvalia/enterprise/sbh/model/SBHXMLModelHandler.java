package com.valvalia.enterprise.sbh.model;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Stand-in for the server's XML handler: maps a Castor-generated model class to and from XML,
 * validating both ways. XML is written through the JDK's transformer, as Castor's own serializer
 * needs JDK internals that Java 17 closes.
 */
public class SBHXMLModelHandler {

  private final Class modelClass;

  public SBHXMLModelHandler(Class modelClass) {
    this.modelClass = modelClass;
  }

  public String modelToString(Object model)
      throws TransformerConfigurationException, MarshalException, ValidationException {
    StringWriter out = new StringWriter();
    TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
    handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
    handler.setResult(new StreamResult(out));
    new Marshaller(handler).marshal(model);
    return out.toString();
  }

  public Object stringToModel(String xml) throws MarshalException, ValidationException {
    Unmarshaller unmarshaller = new Unmarshaller(modelClass);
    // validated after reading, so that an invalid model is a ValidationException, not a MarshalException
    unmarshaller.setValidation(false);
    Object model = unmarshaller.unmarshal(new StringReader(xml));
    new Validator().validate(model);
    return model;
  }
}
