/*
 * Links the local cache to the cluster. Outgoing SynchronizeMessages are serialized to bytes and
 * multicast on a pooled JGroups channel. Incoming bytes are deserialized and passed to
 * CommonCache.startSynchronize. The constructor creates the default handler and tries to connect.
 * While the channel is still null, every send tries to connect again. The ChannelListener
 * callbacks only log.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.OAConstant;
import com.mimelor.common.util.CommonCache;

import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.ChannelListener;
import org.jgroups.ExtendedReceiverAdapter;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.util.Util;

public class JGroupsSynchronizer extends ExtendedReceiverAdapter 
	implements ChannelListener, Synchronizer {
	private static final boolean DEBUG = System.getProperty(OAConstant.DEBUG) == null ? 
			false : System.getProperty(OAConstant.DEBUG).equals("true");

	private JGroupsSynchronizeHandler defaultHandler = null;
	/**
	 * Null until the pool hands over a connected channel; nothing in this class sets it back to
	 * null.
	 */
	private JChannel channel = null;

	public JGroupsSynchronizer() {
		defaultHandler = new JGroupsSynchronizeHandler();
		defaultHandler.setDefault(true);
		connectChannel();
	}

	/**
	 * Synchronized so the constructor and concurrent senders cannot register this receiver twice.
	 * It returns at once when a channel is already held.
	 */
	private synchronized void connectChannel() {
		try {
			// 如果Channel已经获取成功，则不重复获取
			if (channel != null) {
				return;
			}
			
			// The group name is SYNC_CHANNEL_NAME followed by the CUSTOMER system property, or by
			// nothing if that property is unset. Instances with different CUSTOMER values
			// therefore join different groups.
			String channelName = OAConstant.SYNC_CHANNEL_NAME + 
					System.getProperty(OAConstant.CUSTOMER, "");
			channel = JChannelPool.getInstance().getChannel(channelName);
			// The pool connects the channel in the background. Waiting for it (at most 30 s) sets
			// the receiver now, so this instance hears the others before it first sends.
			for (int i = 0; channel == null && i < 300
					&& JChannelPool.getInstance().isInitializing(channelName); i++) {
				Thread.sleep(100);
				channel = JChannelPool.getInstance().getChannel(channelName);
			}
			if (channel == null) {
				// The failure message prints only once the pool has stopped initializing. If it is
				// still initializing, the method returns quietly and the next send tries again.
				if (!JChannelPool.getInstance().isInitializing(channelName)) {
					System.out.println("无法取得组播通道。");
				}
				return;
			}
			// Registers this object as the receiver, so the group's messages reach receive.
			channel.setReceiver(this);
		} catch (ChannelException e) {
			System.out.println("初始化组播通道发生错误：");
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Restores the interrupt flag. The channel stays null and is retried on the next send.
			Thread.currentThread().interrupt();
		}
	}

	// ********************************************************************
	// begin of ChannelListener
	// ********************************************************************
	public void channelClosed(Channel channel) {
		if (DEBUG) {
			System.out.println("组播通道" + channel.getClusterName() + "已关闭。");
		}
	}

	public void channelConnected(Channel channel) {
		if (DEBUG) {
			System.out.println("组播通道" + channel.getClusterName() + "已连接。");
		}
	}

	public void channelDisconnected(Channel channel) {
		if (DEBUG) {
			System.out.println("组播通道" + channel.getClusterName() +
					"已正常断开连接。");
		}
	}

	public void channelReconnected(Address addr) {
		// Logged whether or not DEBUG is set.
		System.out.println("组播通道重新连接。address：" + addr.toString());
	}

	public void channelShunned() {
		System.out.println("组播通道被断开，等待重新连接。");
	}

	// ********************************************************************
	// end of ChannelListener
	// ********************************************************************
	// ********************************************************************
	// begin of Synchronizer
	// ********************************************************************
	public SynchronizeHandler getDefaultSynchronizeHandler() {
		return defaultHandler;
	}

	/**
	 * Null messages are ignored. A message sent while no channel is available is dropped, not
	 * queued. Exceptions are printed and never rethrown.
	 */
	public void startSynchronize(SynchronizeMessage message) {
		if (message == null) {
			return;
		}
		try {
			if (channel == null) {
				// 如果JChannel连接失败，尝试重连
				connectChannel();
			}
			if (channel != null) {
				byte[] buf = Util.objectToByteBuffer(message);
				// A null destination sends the message to every member of the group.
				channel.send(new Message(null, null, buf));
			}
		} catch (Exception e) {
			System.out.println("通过组播通道发送同步信息发生错误：");
			e.printStackTrace();
		}
	}

	// ********************************************************************
	// end of Synchronizer
	// ********************************************************************

	public void receive(Message msg) {
		byte[] buffer = msg.getRawBuffer();
		try {
			SynchronizeMessage syncMsg = (SynchronizeMessage) Util
					.objectFromByteBuffer(buffer);
			// Any failure here, including a payload that is not a SynchronizeMessage, is caught
			// and printed.
			CommonCache.getInstance().startSynchronize(syncMsg);
		} catch (Exception e) {
			System.out.println("接收组播信息发生错误：");
			e.printStackTrace();
		}
	}
}
