package com.welneto.maomao.model;

/**
 * A pet and its owner.
 */
public class PetVO extends BaseInfoVO {
	private static final long serialVersionUID = 740225036741401189L;
	private String id;
	private String nickname;
	private TypeVO type;
	private BreedVO breed;
	private int size;
	private double weight;
	private String adoptedDate;
	private String birthday;
	private ImageInfoVO avatar;
	private UserVO master;

	public String getId() {
		return id;
	}
	public String getNickname() {
		return nickname;
	}
	public TypeVO getType() {
		return type;
	}
	public BreedVO getBreed() {
		return breed;
	}
	public int getSize() {
		return size;
	}
	public double getWeight() {
		return weight;
	}
	public String getAdoptedDate() {
		return adoptedDate;
	}
	public String getBirthday() {
		return birthday;
	}
	public ImageInfoVO getAvatar() {
		return avatar;
	}
	public UserVO getMaster() {
		return master;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setType(TypeVO type) {
		this.type = type;
	}
	public void setBreed(BreedVO breed) {
		this.breed = breed;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setWeight(double weight) {
		this.weight = weight;
	}
	public void setAdoptedDate(String adoptedDate) {
		this.adoptedDate = adoptedDate;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setAvatar(ImageInfoVO avatar) {
		this.avatar = avatar;
	}
	public void setMaster(UserVO master) {
		this.master = master;
	}
}
