/*
 * Adapts NodeList's index access to Iterator; each iterator() call starts its own index at 0.
 */
package com.pelrorio.vast.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lets a for-each loop walk a DOM NodeList in order.
 */
public final class NodeListIterable implements Iterable<Node> {
	private final NodeList list;

	public NodeListIterable(NodeList list) {
		this.list = list;
	}

	@Override
	public final Iterator<Node> iterator() {
		return new Iterator<Node>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				// The length is read on every call, so a live NodeList that shrinks ends the walk
				// early.
				return index < list.getLength();
			}

			@Override
			public Node next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return list.item(index++);
			}
		};
	}
}
