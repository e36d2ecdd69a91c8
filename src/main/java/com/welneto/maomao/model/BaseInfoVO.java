/*
 * Serializable base class for the model classes, holding the creator, creation date, last updater,
 * last update date and an integer status. Dates are kept as strings: the full constructor turns
 * Date values into "yyyyMMdd HH:mm:ss" text through DateUtils.formatDate, while the setters store
 * strings unchanged.
 */
package com.welneto.maomao.model;

import com.welneto.maomao.util.DateUtils;

import java.io.Serializable;
import java.util.Date;

public class BaseInfoVO implements Serializable{
	private static final long serialVersionUID = -5723555620940786859L;
	private String createBy;
	private String createDate;
	private String lastUdpateBy;
	private String lastUdpateDate;
	private int status;
	
	/**
	 * Leaves every string null and status 0; subclasses rely on this constructor and fill fields
	 * through setters.
	 */
	public BaseInfoVO(){}
	
	public BaseInfoVO(String createBy, Date createDate, String lastUdpateBy, Date lastUdpateDate, int status) {
		this.createBy = createBy;
		// A null Date stays null here, because formatDate returns null for it instead of
		// formatting.
		this.createDate = DateUtils.formatDate(createDate);
		this.lastUdpateBy = lastUdpateBy;
		this.lastUdpateDate = DateUtils.formatDate(lastUdpateDate);
		this.status = status;
	}
	
	public String getCreateBy() {
		return createBy;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getLastUdpateBy() {
		return lastUdpateBy;
	}
	public String getLastUdpateDate() {
		return lastUdpateDate;
	}
	public int getStatus() {
		return status;
	}
	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public void setLastUdpateBy(String lastUdpateBy) {
		this.lastUdpateBy = lastUdpateBy;
	}
	public void setLastUdpateDate(String lastUdpateDate) {
		this.lastUdpateDate = lastUdpateDate;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
