package com.mimelor.common.base;

import com.mimelor.common.util.GUIDGenerator;
import com.mimelor.common.util.KeyGenerator;
import com.mimelor.common.util.Page;
import com.mimelor.common.util.SQLUtil;
import com.mimelor.common.util.Table;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base Data Access Object.
 */
public class BaseDao implements IDao {

	/* SQL */
	protected SQLUtil sqlUtil = null;
	
	/* VO Class */
	protected Class voClassName = BaseObject.class;
	
	/* Table */
	protected String tableName = null;
	
	/* Table Key */
	protected String keyName = null;
	
	/* Datasource's JNDI Name */
	protected String dsJDNI = null;
	
	
	/**
	 * Construct method.
	 */
	public BaseDao() {
		tableName = null;
		// dsJDNI is always null at this point, so the default SQLUtil instance is always used.
		if (dsJDNI != null && dsJDNI.length() > 0)
			sqlUtil = SQLUtil.getInstance(dsJDNI);
		else
			sqlUtil = SQLUtil.getInstance();
	}

	/**
	 * Consturct with tableName and keyName.
	 * 
	 * @param tableName Table Name
	 * @param keyName Table Key
	 */
	public BaseDao(String tableName, String keyName) {
		this.tableName = tableName;
		this.keyName = keyName;
		// dsJDNI is always null here, so the default SQLUtil instance is used.
		if (dsJDNI != null && dsJDNI.length() > 0)
			sqlUtil = SQLUtil.getInstance(dsJDNI);
		else
			sqlUtil = SQLUtil.getInstance();
	}

	/**
	 * Construct with tableName , keyName and Datasource's JNDI Name.
	 * 
	 * @param tableName Table Name
	 * @param keyName Table Key
	 * @param dsJDNI Datasource JNDI Name
	 */
	public BaseDao(String tableName, String keyName, String dsJDNI) {
		this.tableName = tableName;
		this.keyName = keyName;
		this.dsJDNI = dsJDNI;
		// A null or empty name falls back to the default instance. Calling setDsJDNI later does
		// not replace the sqlUtil chosen here.
		if (dsJDNI != null && dsJDNI.length() > 0)
			sqlUtil = SQLUtil.getInstance(dsJDNI);
		else
			sqlUtil = SQLUtil.getInstance();
	}

	/**
	 * Construct with tableName , keyName , Datasource's JNDI Name and VO Class.
	 * 
	 * @param tableName Table Name
	 * @param keyName Table Key
	 * @param dsJDNI Datasource JNDI Name
	 * @param voClassName 数据对象名
	 */
	public BaseDao(String tableName, String keyName, String dsJDNI, Class voClassName) {
		this.tableName = tableName;
		this.keyName = keyName;
		this.dsJDNI = dsJDNI;
		this.voClassName = voClassName;
		if (dsJDNI != null && dsJDNI.length() > 0)
			sqlUtil = SQLUtil.getInstance(dsJDNI);
		else
			sqlUtil = SQLUtil.getInstance();
	}


	/**
	 * 通过ClassName创建Class
	 * 
	 * @param className 类名
	 * @return Class
	 */
	/**
	 * 创建一个新数据
	 * 
	 * @param obj 数据对象
	 * @return 新记录的key
	 * @throws Exception
	 */
	public int create(BaseObject obj) throws Exception {
		Map cond = null;
		Map rec = obj.toMap();
		cond = dateMapToStringMap(rec);
		// A new GUID is written only when the map holds no guid yet, so a guid the object already
		// has is kept. Tables without a guid column ignore the entry on insert.
		if (cond.get("guid") == null) {
			cond.put("guid", GUIDGenerator.getInstance().getGUID());// 创建新的guid
		}
		
		return insert(cond);
	}

	/**
	 * 将Date转换成String
	 * 
	 * @param rec 数据Map
	 * @return 转换后的Map
	 */
	public static Map dateMapToStringMap(Map rec) {
		Set set = rec.keySet();
		Iterator itr = set.iterator();
		String key = null;
		Object val = null;
		// Each call makes its own formatter, so this static method shares no SimpleDateFormat
		// state between threads.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		while (itr.hasNext()) {
			key = (String) itr.next();
			val = rec.get(key);
			if (val instanceof Date) {
				// Seconds and milliseconds are dropped. Only the values of existing keys are
				// replaced, so the key set keeps its shape while it is being iterated. The map
				// passed in is changed and returned, not copied.
				rec.put(key, df.format((Date) val));
			}

		}
		return rec;
	}

	/**
	 * 按指定key删除数据
	 * 
	 * @param key
	 * @throws Exception
	 */
	public void delete(int key) throws Exception {
		HashMap cond = new HashMap();
		cond.put(keyName, new Integer(key));
		this.delete(cond);
	}

	/**
	 * 按cond中的key删除数据
	 * 
	 * @param cond
	 * @return
	 * @throws Exception
	 */
	public int delete(Map cond) throws Exception {
		int result = 0;
		StringBuffer clause = new StringBuffer();
		clause.append("delete from ");
		clause.append(tableName);
		clause.append(" where ");
		clause.append(keyName);
		clause.append("=?");

		ArrayList param = new ArrayList();
		// Only the key column's value is used, and any other entries in cond are ignored.
		param.add(cond.get(keyName));

		SQLUtil sql = getSQLUtil();
		result = sql.execute(clause.toString(), param);
		return result;
	}

	public String getDsJDNI() {
		return dsJDNI;
	} 

	/**
	 * 返回表的记录数
	 * 
	 * @return 记录数
	 * @throws Exception
	 */
	public int getPageCount() throws Exception {
		SQLUtil sql = getSQLUtil();
		return sql.getRecordCount(tableName, null, null);
	}

	/**
	 * 取一个页信息
	 * 
	 * @param pageNo 页号
	 * @param pageSize 页的大小
	 * @return Map 页信息
	 * @throws Exception
	 */
	public Map getPageInfo(int pageNo, int pageSize) throws Exception {
		SQLUtil sql = getSQLUtil();
		return sql.getPageInfo(tableName, null, null, null, pageNo, pageSize);
	}

	/**
	 * @param pageNo 页号
	 * @param pageSize 页的大小
	 * @return 页记录list
	 * @throws Exception
	 */
	public ArrayList getPageList(int pageNo, int pageSize) throws Exception {
		ArrayList list = null;
		SQLUtil sql = getSQLUtil();
		list = sql.getPageRecordList(tableName, null, null, null, pageNo, pageSize);
		return list;
	}

	/**
	 * @param query 查询语句
	 * @param orderClause 排序子句
	 * @param param 查询参数
	 * @param pageNo 页号
	 * @param pageSize 页的大小
	 * @return Page
	 * @throws Exception
	 */
	public Page getQueryPage(String query, String orderClause, ArrayList param, int pageNo, int pageSize)
			throws Exception {
		SQLUtil sql = this.getSQLUtil();

		if (orderClause != null) {
			// orderClause is appended after a single space, so it must be a complete clause that
			// can follow the rest of the query.
			query += " " + orderClause;
		}

		Map pageinfo = sql.queryPageInfoByPageNum(query, param, pageNo, pageSize);
		// The page info map must hold an Integer under "pageTotal" and a Collection of row Maps
		// under "pageList".
		int pageCount = ((Integer) pageinfo.get("pageTotal")).intValue();
		Collection list = (Collection) pageinfo.get("pageList");

		BaseObject obj = null;
		Map rec = null;
		ArrayList results = new ArrayList();
		for (Iterator itr = list.iterator(); itr.hasNext();) {
			rec = (Map) itr.next();
			// voClassName must name a concrete BaseObject subclass with a no-argument constructor.
			obj = BaseObject.mapToBaseObject(rec, this.voClassName);
			results.add(obj);

		}
		Page page = new Page(results, pageSize, pageCount, pageNo);
		return page;
	}

	/**
	 * 按指定的key查询记录
	 * 
	 * @param cond
	 * @return 记录Map，未找到时为null
	 * @throws Exception
	 */
	public Map getRecordInfo(Map cond) throws Exception {
		StringBuffer query = new StringBuffer();
		query.append("select * from ");
		query.append(tableName);
		query.append(" where ");
		query.append(keyName);
		query.append("=?");

		ArrayList param = new ArrayList();
		param.add(cond.get(keyName));

		SQLUtil sql = getSQLUtil();
		ArrayList records = sql.query(query.toString(), param);
		Map rec = null;
		// Only the first matching row is returned, and null is returned when nothing matches.
		if (records != null && records.size() > 0)
			rec = (Map) records.get(0);
		return rec;
	}

	/**
	 * Get record list. 获取当前表所有记录。
	 *
	 * @return records list
	 * @throws Exception
	 */
	public ArrayList getRecordList() throws Exception {
		SQLUtil sql = getSQLUtil();
		return sql.getRecordList(tableName, null, null, null);
	}

	/**
	 * 获取数据库访问对象
	 * 
	 * @return SQLUtil
	 */
	protected SQLUtil getSQLUtil() {
		return sqlUtil;
	}

	/**
	 * @return Table
	 * @throws Exception
	 */
	public Table getTable() throws Exception {
		Table table = null;
		SQLUtil sql = getSQLUtil();
		table = new Table(sql.getConnection(Connection.TRANSACTION_READ_COMMITTED), tableName);
		return table;
	}

	/**
	 * 取得表结构对应的VO类
	 * 
	 * @return the voClassName
	 */
	public Class getVoClassName() {
		return voClassName;
	}

	/**
	 * 增加记录
	 * 
	 * @param rec
	 * @return 新记录的key
	 */
	public int insert(Map rec) throws Exception {
		int iKeyValue = 0;
		// A caller's key is kept only if it is an Integer of 1 or more. For example, 7 is kept,
		// while 0, a missing key or a Long 7 get a generated key. rec is changed in place to hold
		// the final key.
		if (rec.get(keyName) != null && rec.get(keyName) instanceof Integer) {
			iKeyValue = ((Integer) rec.get(keyName)).intValue();
			if (iKeyValue < 1)// 新增记录,如果key小于1或者没有key,则重新得到id
				iKeyValue = KeyGenerator.getInstance().getNextKey(tableName, getSQLUtil());
		} else
			iKeyValue = KeyGenerator.getInstance().getNextKey(tableName, getSQLUtil());
		rec.put(keyName, new Integer(iKeyValue));

		SQLUtil sql = getSQLUtil();
		sql.insert(tableName, rec);
		return iKeyValue;
	}

	/**
	 * 求单表查询结果集，映射到一个BaseObject
	 * 
	 * @param query
	 * @param param
	 * @return BaseObject list
	 * @throws Exception
	 */
	public List queryBaseObjects(String query, ArrayList param) throws Exception {
		int pos = 0;
		int rowCount = 0;
		List list = new ArrayList();
		Map rec = null;
		BaseObject obj = null;

		SQLUtil sql = this.getSQLUtil();
		ArrayList results = sql.query(query, param);

		// A null result from the query is treated as an empty list.
		rowCount = results == null ? 0 : results.size();
		for (pos = 0; pos < rowCount; pos++) {
			rec = (Map) results.get(pos);
			obj = BaseObject.mapToBaseObject(rec, this.voClassName);
			list.add(obj);
		}
		return list;
	}

	/**
	 * 按key取记录的VO对象
	 * 
	 * @param key
	 * @return VO对象
	 * @throws Exception
	 */
	public BaseObject read(int key) throws Exception {
		Map cond = new HashMap();
		cond.put(keyName, new Integer(key));
		Map rec = getRecordInfo(cond);
		// When no row matches, null is passed to setMap instead of read returning null. What
		// happens then is up to the subclass.
		BaseObject obj = BaseObject.mapToBaseObject(rec, this.voClassName);
		return obj;
	}

	/**
	 * @param dsJDNI the dsJDNI to set
	 */
	public void setDsJDNI(String dsJDNI) {
		// sqlUtil is chosen only in the constructors, so changing this afterwards does not switch
		// data sources.
		this.dsJDNI = dsJDNI;
	}

	/**
	 * @param keyName the keyName to set
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @param voClassName the voClassName to set
	 */
	public void setVoClassName(Class voClassName) {
		this.voClassName = voClassName;
	}

	/**
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	public int update(BaseObject obj) throws Exception {
		Map rec = obj.toMap();
		// Dates are flattened to "yyyy-MM-dd HH:mm" strings before the update, as create does.
		rec = BaseDao.dateMapToStringMap(rec);
		return update(rec);
	}

	/**
	 * @param rec
	 * @return
	 * @throws Exception
	 */
	public int update(Map rec) throws Exception {
		SQLUtil sql = getSQLUtil();
		return sql.update(tableName, rec);
	}
}
