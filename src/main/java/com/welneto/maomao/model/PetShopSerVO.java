/*
 * Service offered by a pet shop, holding a description, price and type id as strings, with the
 * shop referenced by psId. Because the price is text, any arithmetic needs the caller to parse it.
 * serviceTypeId is an id string, not a TypeVO as in FosterExtServiceVO.
 */
package com.welneto.maomao.model;

public class PetShopSerVO extends BaseInfoVO {

	private static final long serialVersionUID = -6689884253039453611L;
	
	private String id;
	private String psId;
	private String serviceDesc;
	private String servicePrice;
	private String serviceTypeId;
	
	public String getId() {
		return id;
	}
	public String getPsId() {
		return psId;
	}
	public String getServiceDesc() {
		return serviceDesc;
	}
	public String getServicePrice() {
		return servicePrice;
	}
	public String getServiceTypeId() {
		return serviceTypeId;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setPsId(String psId) {
		this.psId = psId;
	}
	public void setServiceDesc(String serviceDesc) {
		this.serviceDesc = serviceDesc;
	}
	public void setServicePrice(String servicePrice) {
		this.servicePrice = servicePrice;
	}
	public void setServiceTypeId(String serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}
	
}
