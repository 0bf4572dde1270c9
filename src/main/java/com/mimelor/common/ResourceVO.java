/*
 * Builds a resource tree in which each node holds a GUKey, a name, a parent link, an ordered child
 * list and a set of operations. Nodes compare and hash by key alone, so contains and remove match
 * any node with an equal key.
 */
package com.mimelor.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Tree node for the GU module
 *
 */
public class ResourceVO implements Serializable {

	private GUKey key;

	private String name;

	private ResourceVO parent;

	private List children;

	private Set operations;

	/**
	 * Leaves children and operations null, so the list and set methods throw NullPointerException
	 * on a node built this way.
	 */
	protected ResourceVO() {
	}

	public ResourceVO(GUKey key, String name) {
		this.key = key;
		this.name = name;
		children = new ArrayList();
		operations = new HashSet();
	}

	public void addOperations(Collection newOperations) {
		operations.addAll(newOperations);
	}

	/**
	 * appendChild sets the child's parent link, but the removeChild methods and removeAllChildren
	 * leave the parent links of removed nodes unchanged.
	 */
	public void appendChild(ResourceVO node) {
		children.add(node);
		node.parent = this;
	}

	/**
	 * Replaces the child whose key equals vo's with vo itself and moves it to the end. For
	 * example, children [A, B, C] with vo keyed like B become [A, C, vo]. The parent of vo is not
	 * set here.
	 */
	public boolean changeSon(ResourceVO vo) {
		if (children.contains(vo)) {
			children.remove(vo);
			children.add(vo);
			return true;
		} else {
			return false;
		}
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ResourceVO))
			return false;
		ResourceVO rhs = (ResourceVO) obj;
		if (getKey().equals(rhs.getKey()))
			return true;
		else
			return false;
	}

	/**
	 * Returns a read-only view, so structural changes must go through this class's methods.
	 */
	public List getChildren() {
		return Collections.unmodifiableList(children);
	}

	public GUKey getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public Set getOperations() {
		return Collections.unmodifiableSet(operations);
	}

	public ResourceVO getParent() {
		return parent;
	}

	public boolean hasChild() {
		if (children.size() <= 0)
			return false;
		else
			return true;
	}

	public int hashCode() {
		return new HashCodeBuilder(99, 145).append(key).toHashCode();
	}

	public boolean isRoot() {
		// A node counts as the root by its name, not by having no parent. A null name throws here.
		return name.equals("exoa");
	}

	public void removeAllChildren() {
		children.clear();
	}

	public void removeChild(int index) {
		children.remove(index);
	}

	public void removeChild(ResourceVO node) {
		children.remove(node);
	}

	public void removeOperations() {
		operations.clear();
	}

	public void setKey(GUKey key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParent(ResourceVO parent) {
		this.parent = parent;
	}

}
