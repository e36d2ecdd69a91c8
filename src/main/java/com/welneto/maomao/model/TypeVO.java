package com.welneto.maomao.model;

/**
 * A type entry (message type, pet type, service type, user type) by category.
 */
public class TypeVO extends BaseInfoVO {
	private static final long serialVersionUID = 864334133830629448L;
	private String id;
	private String name;
	private String desc;
	private String category;
	private String imgUri;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getDesc() {
		return desc;
	}
	public String getCategory() {
		return category;
	}
	public String getImgUri() {
		return imgUri;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setImgUri(String imgUri) {
		this.imgUri = imgUri;
	}
}
