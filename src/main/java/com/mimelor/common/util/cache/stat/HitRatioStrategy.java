/*
 * Counts cache hits and misses per tenant and group, and renders them with a hit ratio as an
 * XML-like text block. collect finds or creates the tenant's group table and that group's two-slot
 * counter. It then bumps slot 0 for a hit or slot 1 for a miss. getResult walks every stored
 * tenant and group, and resetResult swaps in an empty table, dropping all counts.
 */
package com.mimelor.common.util.cache.stat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>Description: 按tenantId和group统计缓存命中率
 * </p>
 *
 */
public class HitRatioStrategy
    implements StatStrategy {

    /**counters是一个Hashtable,它的key是tenantId，value是一个Hashtable。
     * 这个Hashtable中的key是group，value是该group下总的hit和missed计数(long[2])
     */
    Hashtable counters = new Hashtable();

    private Hashtable getTenantGroups(String tenantId) {
        Hashtable ret = null;

        // A null tenant is stored under the empty-string key, so events without a tenant share one
        // bucket.
        if (tenantId == null) {
            tenantId = "";
        }
        ret = (Hashtable) counters.get(tenantId);
        // Creates the tenant's table on first use; getResult also calls this method, but only with
        // tenants already present.
        if (ret == null) {
            ret = new Hashtable();
            counters.put(tenantId, ret);
        }
        return ret;
    }

    public HitRatioStrategy() {
    }

    public void collect(StatEvent event) {
        if (event == null) {
            return;
        }
        // Events without a group are dropped before any table is created.
        if (event.getGroup() == null) {
            return;
        }
        Hashtable table = getTenantGroups(event.getTenantId());

        long counter[] = (long[]) table.get(event.getGroup());

        // A new group starts at hit 0 and missed 0. Events of any other type stop after this step,
        // leaving a zero counter that still appears in the output.
        if (counter == null) {
            counter = new long[2];
            table.put(event.getGroup(), counter);
        }

        if (StatEvent.EVENT_TYPE_HIT.equals(event.getType())) {
            counter[0]++;
        }
        else if (StatEvent.EVENT_TYPE_MISSED.equals(event.getType())) {
            counter[1]++;
        }

    }

    public String getResult() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<hitRatio>\n");
        List tenants = new ArrayList();
        tenants.addAll(counters.keySet());
        for (int i = 0; i < tenants.size(); i++) {
            String tenantId = (String) tenants.get(i);
            buffer.append("\t<tenant id='").append(tenantId).append("'>\n");
            Hashtable table = getTenantGroups(tenantId);
            List groups = new ArrayList();
            groups.addAll(table.keySet());
            for (int j = 0; j < groups.size(); j++) {
                String groupName = (String) groups.get(j);
                long[] info = (long[]) table.get(groupName);
                if (info != null) {
                    buffer.append("\t\t<group name='").append(groupName).
                        append("' hit='").append(info[0]).append("' missed='").
                        append(info[1]).append("'>");

                    //计算命中率
                    if ( (info[0] + info[1]) == 0) {
                        // With no hits or misses the ratio is printed as 0, which avoids dividing
                        // by zero.
                        buffer.append("0");
                    }
                    else {
                        // Float division: 3 hits and 1 miss give 3 / 4 = 0.75.
                        float hitRatio = 0;
                        hitRatio += info[0];

                        hitRatio = hitRatio / (info[0] + info[1]);
                        buffer.append(hitRatio);
                    }

                    buffer.append("</group>\n");
                }
            }
            buffer.append("\t</tenant>\n");
        }

        buffer.append("</hitRatio>\n");
        return buffer.toString();
    }

    public void resetResult() {
        counters = new Hashtable();
    }

}
