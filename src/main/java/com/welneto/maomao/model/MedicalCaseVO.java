/*
 * Medical case for a pet, holding its id, the PetVO and an isVaccinated flag kept as a String
 * rather than a boolean, on top of BaseInfoVO's audit fields.
 */
package com.welneto.maomao.model;

public class MedicalCaseVO extends BaseInfoVO {
	private static final long serialVersionUID = -3201757799904069054L;
	private String id;
	private String isVaccinated;
	private PetVO pet;
	public String getId() {
		return id;
	}
	public String getIsVaccinated() {
		return isVaccinated;
	}
	public PetVO getPet() {
		return pet;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setIsVaccinated(String isVaccinated) {
		this.isVaccinated = isVaccinated;
	}
	public void setPet(PetVO pet) {
		this.pet = pet;
	}	
}
