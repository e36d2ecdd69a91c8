/*
 * Foster order that joins a BaseOrderVO, which holds the shared order fields, to the pet, the cage
 * type, the pickup date and a list of extra services. It adds no logic of its own. The list is
 * stored and returned as the same reference, so changes made through getExtServices show up in
 * this object.
 */
package com.welneto.maomao.model;

import java.util.List;

public class FosterOrderVO extends BaseInfoVO {

	private static final long serialVersionUID = 6070648952663644363L;

	private BaseOrderVO baseOrder;

	private TypeVO cageType;

	private List<FosterExtServiceVO> extServices;

	private String id;

	private PetVO pet;

	private String pickupDate;

	public BaseOrderVO getBaseOrder() {
		return baseOrder;
	}

	public TypeVO getCageType() {
		return cageType;
	}

	public List<FosterExtServiceVO> getExtServices() {
		return extServices;
	}

	public String getId() {
		return id;
	}

	public PetVO getPet() {
		return pet;
	}

	public String getPickupDate() {
		return pickupDate;
	}

	public void setBaseOrder(BaseOrderVO baseOrder) {
		this.baseOrder = baseOrder;
	}

	public void setCageType(TypeVO cageType) {
		this.cageType = cageType;
	}

	/**
	 * extServices stays null until this is called; nothing here replaces null with an empty list,
	 * so callers that loop over it must check first.
	 */
	public void setExtServices(List<FosterExtServiceVO> extServices) {
		this.extServices = extServices;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPet(PetVO pet) {
		this.pet = pet;
	}

	public void setPickupDate(String pickupDate) {
		this.pickupDate = pickupDate;
	}
}
