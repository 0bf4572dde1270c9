package com.mimelor.common.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *base javabean
 * <p>Description: 通过PreparedStatement 来新增/删除/修改记录时候，用于存储传入参数值。</p>
 */
public class PreparedSql implements Serializable {
    /**
     * Both fields keep the exact references passed in, so later changes to the buffer or list show
     * through. They stay null until set.
     */
    private StringBuffer sql = null;
    /**
     * Serializing this object also needs every element of the list to be serializable.
     */
    private ArrayList parameters = null;

    /**
     * 不带参数的构造函数
     */
    public PreparedSql() {
    }

    /**
     * 构造函数
     * @param asql StringBuffer
     * @param params ArrayList
     */
    public PreparedSql(StringBuffer asql, ArrayList params) {
        setSql(asql);
        setParameters(params);
    }

    /**
     * Returns the parameters.
     * @return ArrayList
     */

    public ArrayList getParameters() {
        return parameters;
    }

    /**
     * Returns the sql.
     * @return StringBuffer
     */

    public StringBuffer getSql() {
        return sql;
    }

    /**
     * Sets the parameters.
     * @param parameters The parameters to set
     */

    public void setParameters(ArrayList parameters) {
        this.parameters = parameters;
    }

    /**
     * Sets the sql.
     * @param sql The sql to set
     */

    public void setSql(StringBuffer sql) {
        this.sql = sql;
    }
}
