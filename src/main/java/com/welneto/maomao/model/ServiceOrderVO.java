package com.welneto.maomao.model;

/**
 * An order of a pet shop service for one pet.
 */
public class ServiceOrderVO extends BaseInfoVO {
	private static final long serialVersionUID = 158861327040303058L;
	private String id;
	private BaseOrderVO baseorder;
	private PetShopSerVO psService;
	private PetVO pet;
	private PetShopVO petShop;

	public String getId() {
		return id;
	}
	public BaseOrderVO getBaseorder() {
		return baseorder;
	}
	public PetShopSerVO getPsService() {
		return psService;
	}
	public PetVO getPet() {
		return pet;
	}
	public PetShopVO getPetShop() {
		return petShop;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setBaseorder(BaseOrderVO baseorder) {
		this.baseorder = baseorder;
	}
	public void setPsService(PetShopSerVO psService) {
		this.psService = psService;
	}
	public void setPet(PetVO pet) {
		this.pet = pet;
	}
	public void setPetShop(PetShopVO petShop) {
		this.petShop = petShop;
	}
}
