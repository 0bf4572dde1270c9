package com.mimelor.common;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The composite key for the operations of a resource.
 *
 */
public class GUKey implements Serializable {

	private int moduleId;
	private String resourceId;

	public GUKey(int moduleId, int resourceId) {
		this.moduleId = moduleId;
		// The resource id is kept as its decimal text, so new GUKey(0, 17) equals new GUKey(0,
		// "17"), since both hold "17".
		this.resourceId = String.valueOf(resourceId);
	}

	public GUKey(int moduleId, String resourceId) {
		this.moduleId = moduleId;
		this.resourceId = resourceId;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof GUKey))
			return false;
		GUKey p = (GUKey) obj;
		// Two keys are equal only when module id and resource id text both match; a null resource
		// id matches only another null one.
		return new EqualsBuilder().append(moduleId, p.moduleId).append(resourceId, p.resourceId).isEquals();
	}

	/**
	 * Get the id of the module which the resource belongs to.
	 * 
	 * @return module id
	 */
	public int getModule_id() {
		return moduleId;
	}

	/**
	 * Get the id(String type) of the module which the resource belongs to.
	 * 
	 * @return module id
	 */
	public String getModule_idStr() {
		return String.valueOf(moduleId);
	}

	/**
	 * Get the id of the resource.
	 * 
	 * @return the id of the resource related to the operation
	 */
	public String getResource_id() {
		return resourceId;
	}

	/**
	 * Get the id(String type) of the resource.
	 * 
	 * @return the id of the resource related to the operation
	 */
	public String getResource_idStr() {
		return resourceId;
	}

	public int hashCode() {
		// Hashes the same two fields that equals compares; keep the two methods in step.
		return new HashCodeBuilder(17, 37).append(moduleId).append(resourceId).toHashCode();
	}

	public static void main(String[] args) {
		GUKey k1 = new GUKey(0, 17);
		GUKey k2 = new GUKey(0, "1-4-1");
		// Prints false, because "17" and "1-4-1" differ.
		System.out.println(k1.equals(k2));
	}

	public String toString() {
		return new ToStringBuilder(this).append(moduleId).append(resourceId).toString();
	}
}
