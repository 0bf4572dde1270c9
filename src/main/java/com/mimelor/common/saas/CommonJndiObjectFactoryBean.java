/*
 * Prefixes every JNDI name with "java:" before passing it to Spring's JndiObjectFactoryBean, but
 * only when the common serverType setting equals the value tested in setJndiName.
 */
package com.mimelor.common.saas;

import com.mimelor.common.config.ConfigHelper;

import org.springframework.jndi.JndiObjectFactoryBean;

public class CommonJndiObjectFactoryBean extends JndiObjectFactoryBean{
    public void setJndiName(String jndiName) {
        if ("jboss".equals(ConfigHelper.fastGetConfig("common","serverType"))) {
            jndiName = new StringBuffer("java:").append(jndiName).toString();
        }
        super.setJndiName(jndiName);
    }
}
