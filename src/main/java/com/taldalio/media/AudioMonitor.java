/*
 * Lazily created shared instance that keeps, for each component name, the time and silence state
 * of that component's latest stream event. Constructing a StreamReadEvent records this in
 * streamLastEvents. reportEvent(EventDef) delegates to the event, and a StreamReadEvent logs its
 * reportMsg when that is set.
 */
package com.taldalio.media;

import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AudioMonitor {
	
	public static final int EVENT_STREAM_READ = 2;
	public static final int EVENT_GENERAL = 1;
	
	private static AudioMonitor instance;
	private static final String TAG = "nubo.AudioMonitor";
	/**
	 * Holds one entry per component name, and each new event overwrites that entry's values.
	 */
	private Map<String, LastStreamEvent> streamLastEvents = new HashMap<String, LastStreamEvent>();
	
	public void reportEvent(EventDef msg) {
		msg.reportEvent();
	}

	/**
	 * Created on the first call. Later calls return the same object.
	 */
	public static AudioMonitor getInstance() {
		if (instance == null) {
			instance = new AudioMonitor();
		}
		return instance;
	}
	
	public void reportEvent(String component, String msg) {
	}
	
	public StreamReadEvent createStreamReadEvent(String component, String msg, boolean isSilent, boolean isRead, int rateLimit) {
		return new StreamReadEvent(component, msg, isSilent, isRead, rateLimit);
	}
	
	public class EventDef {
		public String component;
		public String message;
		
		public EventDef(String component, String msg) {
			this.component = component;
			this.message = msg;
		}
		
		public void reportEvent() {
			
		}
	}
	
	public class StreamReadEvent extends EventDef {
		private String reportMsg = null;
		
		public StreamReadEvent(String component, String msg, boolean isSilent, boolean isRead, int rateLimit) {
			super (component, msg);
			long cTime = System.currentTimeMillis();
			// An existing entry is reused and updated in place, so the map never holds more than
			// one entry per component.
			LastStreamEvent event = streamLastEvents.get(component);
			if (event == null) {
				event = new LastStreamEvent();
			}
			
			event.ts = cTime;
			event.isSilent = isSilent;
			
			streamLastEvents.put(component, event);
		}
		
		@Override
		public void reportEvent() {
			if (reportMsg != null) {
				Log.i(TAG, reportMsg);
			}
		}
	}
	
	public class LastStreamEvent {
		long ts;
		boolean isSilent;

		/**
		 * Being an inner class, it can still be constructed by the enclosing AudioMonitor code
		 * despite the private constructor.
		 */
		private LastStreamEvent() {}
	}
}
