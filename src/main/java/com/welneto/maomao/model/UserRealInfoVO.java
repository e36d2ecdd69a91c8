package com.welneto.maomao.model;

/**
 * Real-name information of a user and its verification state.
 */
public class UserRealInfoVO extends BaseInfoVO {
	private static final long serialVersionUID = 618495279082467355L;
	private String id;
	private String realName;
	private String idNum;
	private String verified;

	public String getId() {
		return id;
	}
	public String getRealName() {
		return realName;
	}
	public String getIdNum() {
		return idNum;
	}
	public String getVerified() {
		return verified;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}
	public void setVerified(String verified) {
		this.verified = verified;
	}
}
