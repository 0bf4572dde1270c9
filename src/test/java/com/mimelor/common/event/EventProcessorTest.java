/*
 * Sends twenty events through EventProcessor to a listener registered in EventRepository and waits
 * until all of them are heard. It then calls hear directly with an event whose trigger throws and
 * checks what beUsed reports afterwards. Recorder collects event names and throws only for the
 * name fail.
 */
package com.mimelor.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EventProcessorTest {

    /** Hears "processor-test" events; a name of "fail" makes its trigger throw. */
    static class Recorder extends EventListener {
        final List heard = new ArrayList();

        public String getName() {
            return "processor-test";
        }

        public void trigger(Event event) {
            if ("fail".equals(event.getParams().get("name"))) {
                throw new IllegalStateException("trigger failed");
            }
            // Triggers may run on threads other than the one that raised the event, so additions
            // to heard are synchronized.
            synchronized (heard) {
                heard.add(event.getParams().get("name"));
            }
        }
    }

    @Test
    public void queuedEventsReachTheirListenerAndAFailedTriggerReleasesIt() throws Exception {
        Recorder recorder = new Recorder();
        EventRepository.addListener(recorder);
        for (int i = 0; i < 20; i++) {
            Map params = new HashMap();
            params.put("name", "e" + i);
            EventProcessor.triggerEvent(new Event("processor-test", params));
            // Sleeps of 0, 1 or 2 ms vary the gaps, so events arrive both in bursts and spaced
            // out.
            Thread.sleep(i % 3);
        }
        // Polls every 100 ms for at most about 5 seconds, stopping as soon as all 20 names are in.
        for (int i = 0; i < 50 && recorder.heard.size() < 20; i++) {
            Thread.sleep(100);
        }
        assertEquals(20, recorder.heard.size());

        Map params = new HashMap();
        params.put("name", "fail");
        // The listener is marked with beUsed before hear is called directly with the failing
        // event.
        recorder.beUsed();
        try {
            // If the trigger's IllegalStateException comes out of hear, it is swallowed here so
            // the state after the failure can still be checked.
            recorder.hear(new Event("processor-test", params));
        } catch (IllegalStateException expected) {
        }
        assertFalse(recorder.beUsed());
    }
}
