/*
 * Keeps at most one connected JGroups channel per group name and builds each one on a background
 * thread. getChannel returns a channel only once it is connected; before that it starts a
 * ChannelInitializer, unless one is already running, and returns null, so callers poll getChannel
 * and isInitializing. The initializer builds the channel from the file named by the configured
 * protocol property, or else from the classpath udp.xml. It connects the channel and only then
 * stores it in the shared channels map. Both maps are Hashtables shared by caller threads and
 * initializer threads.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.config.ConfigHelper;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;

public class JChannelPool {
    private static final String PROTOCOL_PROPERTY = "syncProtocol";

    private static JChannelPool instance = null;

    /**
     * Maps group name to JChannel. Only an initializer writes here, and only after connect
     * succeeds, so every stored channel has already connected.
     */
    private Map channels = new Hashtable();
    /**
     * Maps group name to the last initializer thread started for it. Finished threads stay here
     * until a new attempt replaces them.
     */
    private Map initializers = new Hashtable(); 

    private JChannelPool() {

    }
    


    /**
     * Does nothing for a null, empty or unknown group. After removal, the next getChannel for that
     * group starts a fresh initializer.
     */
    public void closeChannel(String groupName) {
        if (groupName == null || "".equals(groupName)) {
            return;
        }
        JChannel channel = (JChannel) channels.get(groupName);
        if (channel != null) {
            channel.disconnect();
            channel.close();
            channels.remove(groupName);
        }
    }

    /**
     * On the first call for a group this starts a thread and returns null. A later call returns
     * the channel once the thread has connected it. Being synchronized keeps two callers from both
     * starting a thread for the same group.
     */
    public synchronized JChannel getChannel(String groupName) throws ChannelException {
        if (groupName == null || "".equals(groupName)) {
            return null;
        }
        JChannel channel = (JChannel) channels.get(groupName);
        if (channel == null) {
            Thread th = (Thread) initializers.get(groupName);
            // A dead thread with no stored channel means the earlier attempt failed, so a new
            // attempt is started.
            if (th == null || !th.isAlive()) {
                th = new ChannelInitializer(groupName, this);
                th.start();
                initializers.put(groupName, th);
            }
        }
        return channel;
    }

    public static JChannelPool getInstance() {
        if (instance == null) {
            instance = new JChannelPool();
        }
        return instance;
    }
    
    /**
     * Returns true only while an initializer thread is alive. It returns false for a group never
     * requested and after an attempt has ended, whether it succeeded or failed.
     */
    public boolean isInitializing(String groupName) {
        Thread th = (Thread) initializers.get(groupName);
        if (th != null && th.isAlive()) {
            return true;
        }
        return false;
    }

    private static final class ChannelInitializer extends Thread {
        private String groupName = null;
        private JChannelPool pool = null;

        public ChannelInitializer(String groupName, JChannelPool pool) {
            this.groupName = groupName;
            this.pool = pool;
        }

        public void run() {
            JChannel channel = null;
            try {

                String protocol = ConfigHelper.getProperty(PROTOCOL_PROPERTY);
                File protocolFile = null;
                if (protocol != null) {
                    protocolFile = new File(protocol);
                }

                // The configured path is used only if it names an existing regular file. Otherwise
                // the channel is built from /META-INF/udp.xml, looked up through the
                // JGroupsSynchronizer class.
                if (protocolFile != null && protocolFile.exists()
                        && protocolFile.isFile()) {
                    channel = new JChannel(protocolFile);
                } else {
                    String udpXML = "/META-INF/udp.xml";
                    URL url = JGroupsSynchronizer.class.getResource(udpXML);
                    channel = new JChannel(url);
                }

                // With LOCAL set, JGroups also delivers a member's own group messages back to it.
                // AUTO_RECONNECT lets the channel rejoin after being dropped.
                channel.setOpt(Channel.LOCAL, Boolean.TRUE);
                channel.setOpt(Channel.AUTO_RECONNECT, Boolean.TRUE);

                channel.connect(groupName);
                // The channel is stored only after connect, so getChannel never hands out a
                // channel that has not connected.
                pool.channels.put(groupName, channel);
            } catch (Exception e) {
                // On failure the channel is closed and never stored. The thread then ends, so the
                // next getChannel for this group retries.
                System.out.println("初始化组播通道 " + groupName + " 时发生异常：");
                e.printStackTrace();
                if (channel != null) {
                    channel.close();
                }
            }
        }
    }
}
