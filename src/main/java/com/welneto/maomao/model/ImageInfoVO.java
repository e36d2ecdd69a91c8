/*
 * Image record with its own id, a URI, a TypeVO type, a tag id and fkId, on top of BaseInfoVO's
 * audit fields. BreedVO and MessageVO hold instances of it for their pictures.
 */
package com.welneto.maomao.model;

/**
 * Image information.
 * 
 */
public class ImageInfoVO extends BaseInfoVO {
	private static final long serialVersionUID = 3415160253460325537L;
	private String fkId;
	private String id;
	private String tagId;
	private TypeVO type;
	private String uri;
	public String getFkId() {
		return fkId;
	}
	public String getId() {
		return id;
	}
	public String getTagId() {
		return tagId;
	}
	public TypeVO getType() {
		return type;
	}
	public String getUri() {
		return uri;
	}
	public void setFkId(String fkId) {
		this.fkId = fkId;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setTagId(String tagId) {
		this.tagId = tagId;
	}
	public void setType(TypeVO type) {
		this.type = type;
	}
	/**
	 * The URI is stored as given, with no check of its form.
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}
}
