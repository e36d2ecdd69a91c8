/*
 * A post in the feed, holding its text, images, poster, type, tag, pet circle value, posting date,
 * two coordinate pairs and like, comment, collect and forward counts. A forwarded post refers to
 * its source through fwMsgId and, when filled in, the nested fwMsgVO, which is itself a MessageVO.
 * The liked and collected flags are strings that start as "false". The class only stores fields,
 * so counts and flags change only when a caller sets them.
 */
package com.welneto.maomao.model;

import java.util.List;

/**
 * A chunk of news, a.k.a. post, status, update, etc.
 */
public class MessageVO extends BaseInfoVO {
	private static final long serialVersionUID = 8524932083277994381L;
	/**
	 * The counts start at 0 and are not tied to any list; for example, likeCount is not derived
	 * from liked.
	 */
	private int collectCount;
	/**
	 * A message whose data never sets this flag still reads as the string "false" rather than
	 * null.
	 */
	private String collected = "false";
	private int commentCount;
	private String content;
	private int forwardCount;
	private String fwMsgId;
	/**
	 * May be null even when fwMsgId is set, because the two are filled in separately; a forwarded
	 * post can itself hold a further fwMsgVO.
	 */
	private MessageVO fwMsgVO;
	private String id;
	private List<ImageInfoVO> images;
	private int likeCount;
	/**
	 * Has the same default as collected, so the flag is never null unless setLiked(null) is
	 * called.
	 */
	private String liked = "false";
	// 宠友圈
	private String petCircle;
	private String postedDate;
	private UserVO poster;
	/**
	 * The sel coordinate pair is kept apart from the user coordinate pair; an unset coordinate
	 * reads as 0.0, and no setter checks the range.
	 */
	private double selLatitude;
	private double selLongitude;
	// 标签
	private String tag;
	private TypeVO type;
	private double userLatitude;
	private double userLongitude;
	
	public int getCollectCount() {
		return collectCount;
	}

	public String getCollected() {
		return collected;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public String getContent() {
		return content;
	}

	public int getForwardCount() {
		return forwardCount;
	}

	public String getFwMsgId() {
		return fwMsgId;
	}

	public MessageVO getFwMsgVO() {
		return fwMsgVO;
	}

	public String getId() {
		return id;
	}

	public List<ImageInfoVO> getImages() {
		return images;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public String getLiked() {
		return liked;
	}

	public String getPetCircle() {
		return petCircle;
	}

	public String getPostedDate() {
		return postedDate;
	}

	public UserVO getPoster() {
		return poster;
	}

	public double getSelLatitude() {
		return selLatitude;
	}

	public double getSelLongitude() {
		return selLongitude;
	}

	public String getTag() {
		return tag;
	}

	public TypeVO getType() {
		return type;
	}

	public double getUserLatitude() {
		return userLatitude;
	}

	public double getUserLongitude() {
		return userLongitude;
	}

	public void setCollectCount(int collectCount) {
		this.collectCount = collectCount;
	}

	public void setCollected(String collected) {
		this.collected = collected;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setForwardCount(int forwardCount) {
		this.forwardCount = forwardCount;
	}

	public void setFwMsgId(String fwMsgId) {
		this.fwMsgId = fwMsgId;
	}

	public void setFwMsgVO(MessageVO fwMsgVO) {
		this.fwMsgVO = fwMsgVO;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImages(List<ImageInfoVO> images) {
		this.images = images;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public void setLiked(String liked) {
		this.liked = liked;
	}

	public void setPetCircle(String petCircle) {
		this.petCircle = petCircle;
	}

	public void setPostedDate(String postedDate) {
		this.postedDate = postedDate;
	}

	public void setPoster(UserVO poster) {
		this.poster = poster;
	}

	public void setSelLatitude(double selLatitude) {
		this.selLatitude = selLatitude;
	}

	public void setSelLongitude(double selLongitude) {
		this.selLongitude = selLongitude;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setType(TypeVO type) {
		this.type = type;
	}

	/**
	 * The parameter is named latitude but it writes userLatitude, not selLatitude;
	 * setUserLongitude below works the same way.
	 */
	public void setUserLatitude(double latitude) {
		this.userLatitude = latitude;
	}

	public void setUserLongitude(double longitude) {
		this.userLongitude = longitude;
	}
}
