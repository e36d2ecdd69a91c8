/*
 * User review of a pet shop, holding the review text, the date, a float rating and the reviewing
 * UserVO, on top of BaseInfoVO's audit fields. The shop is referenced only by petShopId, not by a
 * nested object. No range is enforced on rating, so any float a caller sets is kept.
 */
package com.welneto.maomao.model;

public class PetShopCommentVO extends BaseInfoVO {

	private static final long serialVersionUID = 1314628980252907714L;

	// 评论日期
	private String commentDate;
	// 评论内容
	private String content;
	// 评论编号
	private String id;
	// 宠物店编号
	private String petShopId;
	// 评分
	private float rating;
	// 评论用户
	private UserVO user;
	
	public String getCommentDate() {
		return commentDate;
	}
	public String getContent() {
		return content;
	}
	public String getId() {
		return id;
	}
	public String getPetShopId() {
		return petShopId;
	}
	/**
	 * A rating that was never set reads as 0.0f, which looks the same as an explicit zero.
	 */
	public float getRating() {
		return rating;
	}
	public UserVO getUser() {
		return user;
	}
	public void setCommentDate(String commentDate) {
		this.commentDate = commentDate;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setPetShopId(String petShopId) {
		this.petShopId = petShopId;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	public void setUser(UserVO user) {
		this.user = user;
	}
	
}
