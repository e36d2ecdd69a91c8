/*
 * One extra service added to a foster order, holding its float charge, its TypeVO type, its own id
 * and the BaseOrderVO it belongs to. FosterOrderVO keeps a list of these, and each entry links
 * back to its order through the order field.
 */
package com.welneto.maomao.model;

public class FosterExtServiceVO extends BaseInfoVO {

	private static final long serialVersionUID = -3371572841238698263L;

	// 寄养扩展服务费
	private float fosterServiceCharge;
	// 寄养扩展服务类型
	private TypeVO fosterServiceType;
	// 寄养扩展服务编号
	private String id;
	// 订单
	private BaseOrderVO order;
	
	public float getFosterServiceCharge() {
		return fosterServiceCharge;
	}
	public TypeVO getFosterServiceType() {
		return fosterServiceType;
	}
	/**
	 * This id names the extra service itself, not the order it belongs to.
	 */
	public String getId() {
		return id;
	}
	public BaseOrderVO getOrder() {
		return order;
	}
	public void setFosterServiceCharge(float fosterServiceCharge) {
		this.fosterServiceCharge = fosterServiceCharge;
	}
	public void setFosterServiceType(TypeVO fosterServiceType) {
		this.fosterServiceType = fosterServiceType;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setOrder(BaseOrderVO order) {
		this.order = order;
	}
	
}
