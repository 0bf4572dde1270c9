package com.mimelor.common.base;

import java.io.Serializable;
import java.util.Map;

/**
 * 数据对象基类，可与Map相互转换。
 */
public abstract class BaseObject implements Serializable {
	/**
	 * 将此BaseObject转换为Map。
	 * 
	 * @return 数据Map
	 */
	public abstract Map toMap();

	/**
	 * 将Map转换为相应的BaseObject对象
	 * 
	 * @param map
	 * @param beclass
	 * @return BaseObject
	 */
	public static BaseObject mapToBaseObject(Map map, Class beclass) throws Exception {
		BaseObject be = null;
		// beclass must be a BaseObject subclass with an accessible no-argument constructor,
		// otherwise newInstance or the cast throws.
		be = (BaseObject) beclass.newInstance();
		// The new instance is returned, not the value that setMap returns.
		be.setMap(map);
		return be;
	}

	/**
	 * 与toMap相对，根据map建立此BaseObject实体。
	 * 
	 * @param map
	 *            数据Map
	 * @return 此BaseObject属性根据map产生
	 */
	public abstract BaseObject setMap(Map map);
}
