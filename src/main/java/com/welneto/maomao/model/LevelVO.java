package com.welneto.maomao.model;

/**
 * User level.
 */
public class LevelVO extends BaseInfoVO {
	private static final long serialVersionUID = 874828309382656183L;
	private String id;
	private String name;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
}
