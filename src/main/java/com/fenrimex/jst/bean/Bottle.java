/*
 * Holds one bottle task as it travels through the app: customer identity and contact, the visit
 * address in parts, the requested insurance, and the task's status and last update, all as
 * strings. It has only getter/setter pairs, with no checks or conversions. It implements
 * Serializable but declares no serialVersionUID, so the JVM derives one from the class shape, and
 * adding or renaming a field changes it.
 */
package com.fenrimex.jst.bean;

import java.io.Serializable;

/**
 * 漂流瓶(任务)：taskStatus 2未开始、3服务中、4已关闭；visitTheWay facetoface/phone；
 * customerSex 1男 2女；insuretype 逗号分隔 0寿险 1养老险 2健康险 3意外险
 */
public class Bottle implements Serializable {

	/**
	 * The address is kept as separate province, city, county, road and address strings. Nothing
	 * here joins or checks them, so a caller that shows a full address must combine the parts
	 * itself.
	 */
	private String address;
	private String bottleId;
	private String city;
	private String county;
	private String customerId;
	private String customerName;
	private String customerSex;
	private String customerType;
	/**
	 * Several codes share this one string, so a reader must split on commas and compare each part
	 * as text; for example "0,2" holds two codes.
	 */
	private String insuretype;
	private String province;
	private String requirements;
	private String road;
	/**
	 * The status codes are strings, so a test must use equals on "2", "3" or "4" rather than a
	 * numeric comparison.
	 */
	private String taskStatus;
	private String telephone;
	private String visitTheWay;
	/**
	 * Kept as text with no parsing here, so its format is whatever the caller stored.
	 */
	private String taskUpdateTime;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBottleId() {
		return bottleId;
	}

	public void setBottleId(String bottleId) {
		this.bottleId = bottleId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerSex() {
		return customerSex;
	}

	public void setCustomerSex(String customerSex) {
		this.customerSex = customerSex;
	}

	public String getCustomerType() {
		return customerType;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

	public String getInsuretype() {
		return insuretype;
	}

	public void setInsuretype(String insuretype) {
		this.insuretype = insuretype;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getRequirements() {
		return requirements;
	}

	public void setRequirements(String requirements) {
		this.requirements = requirements;
	}

	public String getRoad() {
		return road;
	}

	public void setRoad(String road) {
		this.road = road;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getVisitTheWay() {
		return visitTheWay;
	}

	public void setVisitTheWay(String visitTheWay) {
		this.visitTheWay = visitTheWay;
	}

	public String getTaskUpdateTime() {
		return taskUpdateTime;
	}

	public void setTaskUpdateTime(String taskUpdateTime) {
		this.taskUpdateTime = taskUpdateTime;
	}
}
