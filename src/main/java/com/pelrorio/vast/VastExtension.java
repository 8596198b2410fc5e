/*
 * Holds one Extension element's type attribute, text and node; construction fails when the type
 * attribute is missing.
 */
package com.pelrorio.vast;

import org.w3c.dom.Node;

public final class VastExtension {
	public final String type;
	public final String value;
	public final Node node;

	public VastExtension(Node node) {
		this.type = node.getAttributes().getNamedItem("type").getNodeValue();
		this.value = node.getTextContent();
		this.node = node;
	}
}
