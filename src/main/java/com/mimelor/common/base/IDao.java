package com.mimelor.common.base;

/**
 * The base interface of the framework. It's used for basic Create, Read,
 * Update, and Delete (CRUD) operations() for persisting the entities.
 * 
 *             The key object should be integer type and match
 *             to the key object column of the corresponding entity table. 数据持久层CRUD接口。
 *             其中create Method将新建的BaseObject对象增加持久化；
 *             read Method将按此逻辑主键值取到数据对象并以BaseObject的子类对象返回；
 *             update Method将更新需要的BaseObject的子类对象于数据库；
 *             delete Method将按逻辑主键key删除数据 。
 */

public interface IDao {
	/**
	 * @param bo
	 * @return
	 * @throws Exception
	 */
	public int create(BaseObject bo) throws Exception;

	/**
	 * @param key
	 * @throws Exception
	 */
	public void delete(int key) throws Exception;

	/**
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public BaseObject read(int key) throws Exception;

	/**
	 * @param bo
	 * @return
	 * @throws Exception
	 */
	public int update(BaseObject bo) throws Exception;
}
