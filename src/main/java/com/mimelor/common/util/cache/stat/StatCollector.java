/*
 * Passes cache statistics events to the configured stat strategies and periodically appends their
 * results to a daily log file. The constructor copies the strategies from CacheFactory and starts
 * a background writer thread only when at least one exists. collect hands each event to every
 * non-null strategy. The writer thread wakes at the configured interval, gathers each strategy's
 * result into one cacheLog block, and resets the counts when the day changes. The loop ends once
 * the thread sees setStop(true) at the top of a cycle.
 */
package com.mimelor.common.util.cache.stat;

import com.mimelor.common.OAConstant;
import com.mimelor.common.config.ConfigHelper;
import com.mimelor.common.util.cache.CacheFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * <p>Title: 缓存统计收集器</p>
 * <p>Description: 依据配置的统计策略，收集缓存运行状态信息。
 * 通过collect方法传入StatEvent，由后台线程定期写入日志。
 * </p>
 *
 *
 */
public class StatCollector {

    /**
     * Read once at class load: debug timing output is on only when the system property named by
     * OAConstant.DEBUG equals "true".
     */
    private static final boolean debugEnabled =
        (System.getProperty(OAConstant.DEBUG) != null) &&
        (System.getProperty(OAConstant.DEBUG).equals("true"));

    /**
     * Shared between callers of collect and the writer thread, which reads it while building each
     * block.
     */
    private Vector statStrategies = null;

    private LogWriterThread collectorThread = null;
    private boolean stopped = false;

    public StatCollector() {
        statStrategies = new Vector();
        statStrategies.addAll(CacheFactory.getInstance().getStatStrategies());
        // With no strategies no thread is started, so collect does nothing and no log is written.
        if (statStrategies.size() > 0) {
            collectorThread = new LogWriterThread(this);
            collectorThread.start();
        }
    }

    public void collect(StatEvent event) {
        for (int i = 0; i < statStrategies.size(); i++) {
            StatStrategy strategy = (StatStrategy) statStrategies.get(i);
            if (strategy == null) {
                continue;
            }
            strategy.collect(event);
        }
    }

    private static class LogWriterThread
        extends Thread {
        private final StatCollector collector;

        private Date lastWriteTime = null;

        public LogWriterThread(StatCollector collector) {
            this.collector = collector;
            lastWriteTime = new Date();
        }

        private void writeLog() {
        	//开始写日志的时间
            Date startTime = new Date();
            //时间格式
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat dfDay = new SimpleDateFormat("dd");
            Date now = new Date();
            // Compares only the day-of-month of now and the previous write; for example, a
            // previous write at 23:58 and a current one at 00:03 differ, so this is a new day.
            boolean newday = !dfDay.format(now).equals(dfDay.format(
                lastWriteTime));

            StringBuffer buffer = new StringBuffer(500);

            buffer.append("<cacheLog time='").append(df.format(now)).append("'>\n");
            for (int i = 0; i < collector.statStrategies.size(); i++) {
                StatStrategy strategy = (StatStrategy) collector.statStrategies.get(i);
                if (strategy == null) {
                    continue;
                }
                buffer.append(strategy.getResult());
                // The result is read before the reset, so this block still holds the counts
                // gathered up to the day change.
                if (newday) {
                    strategy.resetResult();
                }
            }

            buffer.append("</cacheLog>\n\n");

            appendToFile(buffer.toString());

            // Updated after the write so the next cycle compares against this write's day.
            this.lastWriteTime = now;

            //结束时间
            Date endTime = new Date();

            if (debugEnabled) {
                System.out.println("缓存统计信息输出耗时：" + (endTime.getTime() - startTime.getTime()));
            }
        }

        private void appendToFile(String log) {
            if (log == null || "".equals(log)) {
                return;
            }

            BufferedWriter writer = null;

            try {
                File logFile = getLogFile();

                // The file is opened in append mode and closed on every call. If getLogFile
                // returned null the FileWriter constructor throws, the catch prints it, and this
                // block is not written.
                writer = new BufferedWriter(new FileWriter(logFile, true)); //追加
                writer.write(log + "\n");

            }
            catch (java.lang.Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                }
                catch (IOException ex1) {
                    ex1.printStackTrace();
                }
            }

        }

        /**
         * Builds <OA path>/logs/cacheLogs/yyyyMM/cacheLog_yyyy-MM-dd.log, creating the month
         * directory and the file when absent. With an unset OA path the name begins with the
         * separator. Returns null if any step throws.
         */
        private File getLogFile() {

            try {

                //用于生成日志路径和文件名的时间
                Date startTime = new Date();

                //日志路径
                DateFormat monthFormat = new SimpleDateFormat("yyyyMM");

                // 日志文件

                StringBuffer buffer;
                String oaPath = ConfigHelper.getProperty(OAConstant.OA_PATH);
                oaPath = (oaPath == null) ? "" : oaPath;

                buffer = new StringBuffer();
                buffer.append(oaPath).append(File.separator).append("logs").
                    append(File.separator).append("cacheLogs").
                    append(File.separator).append(monthFormat.format(
                    startTime)).append(File.separator);

                File logPath = new File(buffer.toString());
                if (!logPath.exists()) {
                    logPath.mkdirs();
                }

                DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                buffer.append("cacheLog_").append(dayFormat.format(startTime)).
                    append(".log");
                File logFile = new File(buffer.toString());
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                else {
                    return logFile;
                }
                return logFile;

            }
            catch (java.lang.Exception ex) {
                ex.printStackTrace();
            }

            return null;

        }

        public void run() {

            // The stop flag is checked once per cycle, so after setStop(true) one more sleep and
            // write can still happen.
            while (!collector.isStop()) {
                // Interval in milliseconds from cacheStatInterval in the common config, falling
                // back to 300000 (five minutes) when the value is not a valid integer. It is
                // reread every cycle, so a change takes effect on the next sleep.
                int cacheMonitorDelay = 300000;
                try {
                    cacheMonitorDelay = Integer.parseInt(ConfigHelper.fastGetConfig("common",
                        "cacheStatInterval", "300000"));
                }
                catch (Exception ex) {
                    //采用默认值
                }

                try {
                    // The sleep comes before the write, so the first block appears one interval
                    // after start. After an interrupt the thread still goes on to writeLog.
                    Thread.sleep(cacheMonitorDelay);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                writeLog();
            }
        }
    }

    public boolean isStop() {
        return stopped;
    }

    public void setStop(boolean stopped) {
        this.stopped = stopped;
    }
}
