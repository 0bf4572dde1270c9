package com.mimelor.common.util;

import java.util.Vector;

/**
 * <p>Title: 通用队列类实现 </p>
 * <p>Description:输入队列，enq入列，使成员在队列尾部，deq从头部出列 </p>
 */

public class Queue
    extends Vector {
    private String name = "";
  /**
   * 构造函数
   */
  public Queue() {
  }

    /**
     * 有参构造函数
     */
  public Queue(String name) {
    setName(name);
  }

  /**
   * 清除列队，此实现不做任何操作
   */
  public synchronized void clear() {
  }

  /**
   * 出列
   * @return Object
   */
  public synchronized Object deq() {
    // Returns null on an empty queue. enq never stores null, so null here means empty unless nulls
    // were added through Vector methods.
    if (isEmpty()) {
      return null;
    }
    Object obj = get(0);
    remove(0);
    return obj;
  }

  /**
   * 入列
   * @param obj Object
   */
  public synchronized void enq(Object obj) {
    if (obj == null) {
      return;
    }
    super.add(obj);
  }

  /**
   * 取得第一个成员
   * @return Object
   */
  public synchronized Object front() {
    if (isEmpty()) {
      return null;
    }
    return get(0);
  }

  /**
   * 取得队列的名字
   * @return String
   */
  public String getName() {
    return name;
  }

  /**
   * 判断队列是否空
   * @return boolean
   */
  public boolean isEmpty() {
    return super.isEmpty();
  }

  /**
   * 根据给定成员，返回其在整个队列的位置
   * @param obj Object
   * @return int
   */
  public int search(Object obj) {
    // Returns -1 when absent; 0 is the front.
    return super.indexOf(obj);
  }

  /**
   * 设置队列的名字
   * @param n String
   */
  public void setName(String name) {
    this.name = name;
  }

}
