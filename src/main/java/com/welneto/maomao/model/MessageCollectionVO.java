/*
 * Records a user saving a MessageVO: who collected it, the collect date as a string, optional
 * remarks and the record's own id, on top of BaseInfoVO's audit fields. Both the collector and the
 * message are held as whole objects rather than as ids.
 */
package com.welneto.maomao.model;

/**
 * 信息收藏类
 * 
 */
public class MessageCollectionVO extends BaseInfoVO {
	private static final long serialVersionUID = -851430521039381734L;
	private String collectDate;
	private UserVO collecter;
	private String id;
	private MessageVO message;
	private String remarks;
	/**
	 * collectDate is free text, separate from the inherited createDate; this class does not fill
	 * either one.
	 */
	public String getCollectDate() {
		return collectDate;
	}
	public UserVO getCollecter() {
		return collecter;
	}
	public String getId() {
		return id;
	}
	public MessageVO getMessage() {
		return message;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setCollectDate(String collectDate) {
		this.collectDate = collectDate;
	}
	public void setCollecter(UserVO collecter) {
		this.collecter = collecter;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMessage(MessageVO message) {
		this.message = message;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
