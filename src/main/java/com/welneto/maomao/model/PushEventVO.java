package com.welneto.maomao.model;

/**
 * Payload of a push message: the event type and its data.
 */
public class PushEventVO extends BaseInfoVO {
	private static final long serialVersionUID = 171333825473095370L;
	private int eventType;
	private Object data;

	public int getEventType() {
		return eventType;
	}
	public Object getData() {
		return data;
	}
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	public void setData(Object data) {
		this.data = data;
	}
}
