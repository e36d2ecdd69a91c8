package com.welneto.maomao.model;

import java.util.List;

/**
 * A pet shop with its address, pictures and service categories.
 */
public class PetShopVO extends BaseInfoVO {
	private static final long serialVersionUID = 400084607124008770L;
	private String id;
	private String name;
	private String city;
	private String region;
	private String street;
	private double latitude;
	private double longitude;
	private long distance;
	private String priImageId;
	private List<ImageInfoVO> images;
	private String verified;
	private UserVO owner;
	private String openHours;
	private String hasVeter;
	private float vipDiscount;
	private String telNum;
	private String desc;
	private float avgRating;
	private int commentCount;
	private List<TypeVO> petshopSers;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getCity() {
		return city;
	}
	public String getRegion() {
		return region;
	}
	public String getStreet() {
		return street;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public long getDistance() {
		return distance;
	}
	public String getPriImageId() {
		return priImageId;
	}
	public List<ImageInfoVO> getImages() {
		return images;
	}
	public String getVerified() {
		return verified;
	}
	public UserVO getOwner() {
		return owner;
	}
	public String getOpenHours() {
		return openHours;
	}
	public String getHasVeter() {
		return hasVeter;
	}
	public float getVipDiscount() {
		return vipDiscount;
	}
	public String getTelNum() {
		return telNum;
	}
	public String getDesc() {
		return desc;
	}
	public float getAvgRating() {
		return avgRating;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public List<TypeVO> getPetshopSers() {
		return petshopSers;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setDistance(long distance) {
		this.distance = distance;
	}
	public void setPriImageId(String priImageId) {
		this.priImageId = priImageId;
	}
	public void setImages(List<ImageInfoVO> images) {
		this.images = images;
	}
	public void setVerified(String verified) {
		this.verified = verified;
	}
	public void setOwner(UserVO owner) {
		this.owner = owner;
	}
	public void setOpenHours(String openHours) {
		this.openHours = openHours;
	}
	public void setHasVeter(String hasVeter) {
		this.hasVeter = hasVeter;
	}
	public void setVipDiscount(float vipDiscount) {
		this.vipDiscount = vipDiscount;
	}
	public void setTelNum(String telNum) {
		this.telNum = telNum;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setAvgRating(float avgRating) {
		this.avgRating = avgRating;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	public void setPetshopSers(List<TypeVO> petshopSers) {
		this.petshopSers = petshopSers;
	}
}
