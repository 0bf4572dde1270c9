/*
 * Hands out integer IDs for named sequences from a counter table whose table and column names are
 * set per instance. getNextSeqId finds or creates one SequenceBank per sequence name in the banks
 * map and asks it for the next ID. A bank reserves IDs by reading the counter row, adding
 * bankSize, committing and reading the row again, then serves IDs from that range until it runs
 * out. A missing counter row is inserted on first use with startSeqId as its value.
 */
package com.mimelor.exoa.common.attachfile.util;

import com.mimelor.common.util.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/**
 * 获取唯一ID的对象
 * 可以和数据库结合，配置计数的表名、列名和记录列名。
 */
public class SequenceUtil {
    public SequenceUtil() {
        tableName = "Counter";
        nameColumn = "name";
        counterColumn = "counter";
    }

    /**
     * Note the argument order: the counter column comes before the name column.
     */
    public SequenceUtil(String tableName, String counterColumn, String nameColumn) {
        this.tableName  = tableName;
        this.nameColumn = nameColumn;
        this.counterColumn = counterColumn;
    }

    /**
     * Any failure while creating or using the bank, including a refill that reserved nothing, is
     * wrapped in a GenericException.
     */
    public int getNextSeqId(String seqName) throws GenericException {
        SequenceBank sb = (SequenceBank)banks.get(seqName);
        int nextSeqId = 0;
        try{
            if(sb == null){
                // Creating the bank fills it at once, so the first request for a new name reaches
                // the database here.
                sb = new SequenceBank(seqName, this);
                banks.put(seqName, sb);
            }
            nextSeqId = sb.getNextSeqId();
        }catch(Exception e){
            throw new GenericException(module,"getNextSeqId()","Error waiting in sequence util", e);
        }
        return nextSeqId;
    }

    /**
     * Holds the half-open range [currentId, bankEnd) of IDs reserved for one sequence name,
     * guarded by the bank's monitor.
     */
    class SequenceBank {
        /**
         * With a bank size of 1 each refill reserves a single ID, so every getNextSeqId call goes
         * to the database.
         */
        public  static final long bankSize    = 1L;
        public  static final long startSeqId = 1L;
        /**
         * The retry pause adds a random amount below minWaitNanos to minWaitNanos, so it lies
         * between 500,000 and 999,999 nanoseconds.
         */
        public  static final int minWaitNanos = 500000;
        public  static final int maxWaitNanos = 1000000;
        public  static final int maxTries = 5;
        int currentId;
        int bankEnd;
        String seqName;
        SequenceUtil owner;
        public SequenceBank(String seqName, SequenceUtil owner) throws Exception {
            this.seqName = seqName;
            this.owner = owner;
            this.currentId = 0;
            this.bankEnd   = 0;
            fillBank();
        }
        /**
         * Returns at once while reserved IDs remain. The reservation counts only when the reread
         * equals bankStart + bankSize, meaning no other writer moved the counter in between.
         * Example: counter 7 gives bankStart 7, the update makes it 8, the reread gives 8, so the
         * range is [7, 8) and the next ID is 7.
         */
        protected synchronized void fillBank() throws GenericException {
            if (this.currentId < this.bankEnd) {
                return;
            }

            int bankStart = 0;
            int bankEnd   = 0;
            boolean checkDups = true;
            Connection cn = null;
            StringBuffer sb;
            try {
                cn = SQLUtil.getInstance().getConnection();
                cn.setAutoCommit(false);
                int tries = 0;
                // Both locals start at 0, so 0 + 1 != 0 forces at least one pass.
                while ((bankStart + bankSize) != bankEnd) {
                    sb = new StringBuffer();
                    sb.append("Select ").append(owner.counterColumn);
                    sb.append(" From ").append(owner.tableName);
                    sb.append(" Where ").append(owner.nameColumn).append(" = ?");
                    PreparedStatement pst = cn.prepareStatement(sb.toString());
                    pst.setString(1, seqName);
                    ResultSet rs = pst.executeQuery();
                    if (rs.next()) {
                        bankStart = rs.getInt(owner.counterColumn);
                        rs.close();
                        pst.close();

                        sb = new StringBuffer();
                        sb.append("Update ").append(owner.tableName);
                        sb.append(" Set ").append(owner.counterColumn);
                        sb.append(" = ").append(owner.counterColumn);
                        sb.append(" + ").append(bankSize);
                        sb.append(" Where ").append(owner.nameColumn);
                        sb.append(" = ?");
                        pst = cn.prepareStatement(sb.toString());
                        pst.setString(1, seqName);
                        // If no row was updated, returns without setting the range, so
                        // getNextSeqId throws.
                        if (pst.executeUpdate() == 0) return;
                        // checkDups is never changed, so the commit always runs before the reread.
                        if (checkDups) {
                            cn.commit();
                        }
                        sb = new StringBuffer();
                        sb.append("Select ").append(owner.counterColumn);
                        sb.append(" From ").append(owner.tableName);
                        sb.append(" Where ").append(owner.nameColumn);
                        sb.append(" = ?");

                        pst = cn.prepareStatement(sb.toString());
                        pst.setString(1, seqName);
                        rs = pst.executeQuery();
                        if (rs.next()) {
                            bankEnd = rs.getInt(owner.counterColumn);
                            rs.close();
                            pst.close();
                        } else {
                            rs.close();
                            pst.close();
                            return;
                        }
                        // A contested reservation is retried after a short wait that releases this
                        // bank's monitor; since tries is checked before it grows, the sixth
                        // contested attempt returns with the range unchanged.
                        if (((bankStart + bankSize) != bankEnd) && (tries >= maxTries)) {
                            return;
                        }
                        // 短暂随机等待
                        this.wait(0L,new Double(Math.random()*minWaitNanos).intValue() + minWaitNanos);
                        tries++;
                    } else {  // 如果在计数器中找不到要求的计数器, 就重新建立一个.
                        rs.close();
                        pst.close();
                        sb = new StringBuffer();
                        sb.append("Insert Into ").append(owner.tableName);
                        sb.append(" (");
                        sb.append(owner.nameColumn).append(", ").append(owner.counterColumn);
                        sb.append(") VALUES (");
                        // continue reruns the select, which now finds the new row, so a new
                        // sequence reserves [1, 2) and its first ID is 1.
                        sb.append("?, ").append(startSeqId);
                        sb.append(")");

                        PreparedStatement pst1 = cn.prepareStatement(sb.toString());
                        pst1.setString(1, seqName);
                        if (pst1.executeUpdate() == 0) {
                            return;
                        }
                        continue;
                    }
                }
                // The fields change only after a confirmed reservation; every early return leaves
                // them as they were.
                this.currentId = bankStart;
                this.bankEnd   = bankEnd;
            } catch (SQLException se) {
                throw new GenericException(module,"FillBank.fillBank()", "", se);
            } catch (Exception e) {
                throw new GenericException(module,"FillBank.fillBank()", "", e);
            } finally {
                try {
                    // Runs on every path, including early returns, so each fill opens and closes
                    // its own connection.
                    if (cn != null && !cn.isClosed()) {
                        cn.close();
                        cn = null;
                    }
                } catch (SQLException se) {
                    throw new GenericException(module,"FillBank.fillBank()", "", se);
                }
            }
        }

        /**
         * Hands out currentId and advances it; when the range is spent it refills, and throws if
         * the refill reserved nothing.
         */
        public synchronized int getNextSeqId() throws Exception {
            int nextSeqId;
            if (currentId < bankEnd) {
                nextSeqId = currentId++;
            } else {
                fillBank();
                if (currentId < bankEnd) {
                    nextSeqId = currentId++;
                } else {
                    throw new GenericException( module, "getNextSeqId()", "获取新ID失败！返回NULL");
                }
            }
            return nextSeqId;
        }

    }
    public static final String module = SequenceUtil.class.getName();
    /**
     * One bank per sequence name for this instance.
     */
    Map banks = new Hashtable();
    String unusedField;
    /**
     * These names are concatenated into the SQL text; only the sequence name is bound as a
     * parameter.
     */
    String tableName;
    String nameColumn;
    String counterColumn;

}
