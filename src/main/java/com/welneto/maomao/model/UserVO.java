package com.welneto.maomao.model;

/**
 * A member of the community with the counters shown on the profile.
 */
public class UserVO extends BaseInfoVO {
	private static final long serialVersionUID = 715442641125517355L;
	private String id;
	private String nickname;
	private String mobile;
	private String gender;
	private String birthday;
	private String desc;
	private ImageInfoVO avatar;
	private TypeVO type;
	private LevelVO level;
	private int point;
	private String registerDate;
	private String lastLoginDate;
	private String lastLoginIp;
	private String lastLoginPlatform;
	private int messageCount;
	private int followCount;
	private int fansCount;
	private int petCount;
	private String isFollowed;

	public String getId() {
		return id;
	}
	public String getNickname() {
		return nickname;
	}
	public String getMobile() {
		return mobile;
	}
	public String getGender() {
		return gender;
	}
	public String getBirthday() {
		return birthday;
	}
	public String getDesc() {
		return desc;
	}
	public ImageInfoVO getAvatar() {
		return avatar;
	}
	public TypeVO getType() {
		return type;
	}
	public LevelVO getLevel() {
		return level;
	}
	public int getPoint() {
		return point;
	}
	public String getRegisterDate() {
		return registerDate;
	}
	public String getLastLoginDate() {
		return lastLoginDate;
	}
	public String getLastLoginIp() {
		return lastLoginIp;
	}
	public String getLastLoginPlatform() {
		return lastLoginPlatform;
	}
	public int getMessageCount() {
		return messageCount;
	}
	public int getFollowCount() {
		return followCount;
	}
	public int getFansCount() {
		return fansCount;
	}
	public int getPetCount() {
		return petCount;
	}
	public String getIsFollowed() {
		return isFollowed;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setAvatar(ImageInfoVO avatar) {
		this.avatar = avatar;
	}
	public void setType(TypeVO type) {
		this.type = type;
	}
	public void setLevel(LevelVO level) {
		this.level = level;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public void setRegisterDate(String registerDate) {
		this.registerDate = registerDate;
	}
	public void setLastLoginDate(String lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}
	public void setLastLoginIp(String lastLoginIp) {
		this.lastLoginIp = lastLoginIp;
	}
	public void setLastLoginPlatform(String lastLoginPlatform) {
		this.lastLoginPlatform = lastLoginPlatform;
	}
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}
	public void setFansCount(int fansCount) {
		this.fansCount = fansCount;
	}
	public void setPetCount(int petCount) {
		this.petCount = petCount;
	}
	public void setIsFollowed(String isFollowed) {
		this.isFollowed = isFollowed;
	}
}
