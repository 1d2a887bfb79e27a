package pku.as.metadata.marshal.pkuas;

import java.io.InputStream;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;

/**
 * pkuas-ejb.xml: the server settings of each bean of an EJB module (ejb elements).
 */
public class PkuasEjbJar extends Node {

	public PkuasEjbJar(Element element) {
		super(element);
	}

	public static PkuasEjbJar unmarshal(InputStream in) throws Exception {
		return new PkuasEjbJar(parse(in));
	}

	public int getEjbCount() {
		return count("ejb");
	}

	public Ejb getEjb(int i) {
		return new Ejb(children("ejb").get(i));
	}
}
