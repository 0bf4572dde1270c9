/*
 * Reads the two EventListenerLoader pages and decodes them as GBK. It checks that the declared
 * content type names GBK and that the listener configuration and pool statistics appear as Chinese
 * text, which any other decoding would garble.
 */
package com.mimelor.it;

import static org.junit.Assert.assertTrue;

import com.mimelor.test.TestDatabase;
import com.mimelor.test.Web;

import java.net.HttpURLConnection;

import org.junit.Test;

public class EventPagesIT {

    @Test
    public void listenerAndPoolPagesAreReadableUnderTheirGbkDeclaration() throws Exception {
        Web web = new Web();
        HttpURLConnection config = web.open("EventListenerLoader?action=showconfig");
        String listeners = new String(Web.body(config), "GBK");
        assertTrue(config.getContentType().endsWith("charset=GBK"));
        assertTrue(listeners, listeners.contains("事件：日志_添加日志<br>&nbsp;&nbsp;&nbsp;&nbsp;监听器1：com.mimelor.common.log.LogListener"));
        String pool = new String(Web.body(web.open("EventListenerLoader?action=showpool")), "GBK");
        assertTrue(pool, pool.contains("当前池中监听器数量：") && pool.contains("平均执行时间："));
    }
}
