/*
 * Comment on a MessageVO, holding the text, the comment date, the commenting user and the
 * commentOnUser user, on top of BaseInfoVO's audit fields. The message is held both as an object
 * and as msgId. Each field is set on its own, so this class never checks message against msgId or
 * commenter against commentOnUser.
 */
package com.welneto.maomao.model;

public class MsgCommentVO extends BaseInfoVO {
	private static final long serialVersionUID = 2511343872409322423L;
	private String commentDate;
	private UserVO commentOnUser;
	private UserVO commenter;
	private String content;
	private String id;
	private MessageVO message;
	private String msgId;
	public String getCommentDate() {
		return commentDate;
	}
	public UserVO getCommentOnUser() {
		return commentOnUser;
	}
	public UserVO getCommenter() {
		return commenter;
	}
	public String getContent() {
		return content;
	}
	public String getId() {
		return id;
	}
	public MessageVO getMessage() {
		return message;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setCommentDate(String commentDate) {
		this.commentDate = commentDate;
	}
	public void setCommentOnUser(UserVO commentOnUser) {
		this.commentOnUser = commentOnUser;
	}
	public void setCommenter(UserVO commenter) {
		this.commenter = commenter;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMessage(MessageVO message) {
		this.message = message;
	}
	/**
	 * Updates only the id; the message object set earlier keeps whatever it held.
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
