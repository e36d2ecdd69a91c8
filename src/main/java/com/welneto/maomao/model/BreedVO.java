/*
 * Breed record with a pinyin field, category, description, name and an ImageInfoVO picture, on top
 * of BaseInfoVO's audit fields. toString returns desc rather than name, so anything that renders a
 * breed through toString shows the description text.
 */
package com.welneto.maomao.model;

public class BreedVO extends BaseInfoVO {
	private static final long serialVersionUID = 669947358095166676L;
	private String breedPy;
	private String category;
	private String desc;
	private String id;
	private ImageInfoVO image;
	private String name;
	
	public String getBreedPy() {
		return breedPy;
	}
	public String getCategory() {
		return category;
	}
	public String getDesc() {
		return desc;
	}
	public String getId() {
		return id;
	}
	public ImageInfoVO getImage() {
		return image;
	}
	public String getName() {
		return name;
	}
	public void setBreedPy(String breedPy) {
		this.breedPy = breedPy;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setImage(ImageInfoVO image) {
		this.image = image;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * The shown name, so lists of breeds show and filter by it.
	 */
	@Override
	public String toString() {
		// Returns null while desc has not been set.
		return desc;
	}
}
