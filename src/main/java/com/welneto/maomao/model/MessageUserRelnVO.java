/*
 * Links a UserVO to a MessageVO, with a type string and an operate date string, on top of
 * BaseInfoVO's audit fields. The message is held twice, as the object and as msgId. Setting one
 * does not update the other, so callers must keep them consistent.
 */
package com.welneto.maomao.model;

/**
 * Message user relation (type, operate date, message, user)
 * 
 */
public class MessageUserRelnVO extends BaseInfoVO {
	
	private static final long serialVersionUID = -2728700142168727625L;
	private String id;
	private MessageVO message;
	private String msgId;
	private String operateDate;
	private String type;
	private UserVO user;
	public String getId() {
		return id;
	}
	public MessageVO getMessage() {
		return message;
	}
	public String getMsgId() {
		return msgId;
	}
	public String getOperateDate() {
		return operateDate;
	}
	public String getType() {
		return type;
	}
	public UserVO getUser() {
		return user;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMessage(MessageVO message) {
		this.message = message;
	}
	/**
	 * Setting msgId leaves the message object unchanged, and the other way round.
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public void setOperateDate(String operateDate) {
		this.operateDate = operateDate;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setUser(UserVO user) {
		this.user = user;
	}
}
