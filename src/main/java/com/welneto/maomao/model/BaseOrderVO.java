/*
 * Holds the fields that order types share: order number, order status, pay type, contact mobile,
 * user id, remarks, status reason and the start, end, submit and cancel dates. It adds these to
 * BaseInfoVO's audit fields. Every value, dates included, is a plain string with no parsing or
 * checks. FosterOrderVO holds one of these as baseOrder, and FosterExtServiceVO links back to one
 * as its order.
 */
package com.welneto.maomao.model;

public class BaseOrderVO extends BaseInfoVO {

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1974757244588724781L;

	// 取消日期
	private String cancelDate;
	// 结束日期
	private String endDate;
	// 编号
	private String id;
	// 电话
	private String mobile;
	// 订单号码
	private String orderNumber;
	// 订单状态
	private String orderStatus;
	// 支付类型
	private String payType;
	// 备注
	private String remarks;
	// 开始日期
	private String startDate;
	// 状态原因
	private String statusReason;
	// 提交日期
	private String submitDate;
	// 用户编号
	private String unid;
	
	public String getCancelDate() {
		return cancelDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getId() {
		return id;
	}

	public String getMobile() {
		return mobile;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	/**
	 * orderStatus is a String separate from the int status inherited from BaseInfoVO; this class
	 * does not keep the two in step.
	 */
	public String getOrderStatus() {
		return orderStatus;
	}

	public String getPayType() {
		return payType;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getStatusReason() {
		return statusReason;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public String getUnid() {
		return unid;
	}

	public void setCancelDate(String cancelDate) {
		this.cancelDate = cancelDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setStatusReason(String statusReason) {
		this.statusReason = statusReason;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}
	
}
