/*
 * Carries one push message from whatever fills it to the screen that shows it, with one getter and
 * setter per field and no other behavior. It does not implement Serializable or Parcelable, so it
 * cannot be put whole into an Intent or Bundle; its fields must be passed one by one.
 */
package com.fenrimex.jst.face;

/**
 * One customer push message (回访/缴费 notice) as shown by MessageActivity: its type, text and
 * push date, and three label/value lines (center1..3 / right1..3). dataId is the server's row id.
 */
public class Message {

	private String type;
	private String message;
	private String center1, center2, center3;
	private String right1, right2, right3;
	/**
	 * Kept as received, with no parsing, so any sorting or date formatting must happen where it is
	 * read.
	 */
	private String pushDate;
	/**
	 * A String rather than a number, so compare ids with equals.
	 */
	private String dataId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCenter1() {
		return center1;
	}

	public void setCenter1(String center1) {
		this.center1 = center1;
	}

	public String getCenter2() {
		return center2;
	}

	public void setCenter2(String center2) {
		this.center2 = center2;
	}

	public String getCenter3() {
		return center3;
	}

	public void setCenter3(String center3) {
		this.center3 = center3;
	}

	public String getRight1() {
		return right1;
	}

	public void setRight1(String right1) {
		this.right1 = right1;
	}

	public String getRight2() {
		return right2;
	}

	public void setRight2(String right2) {
		this.right2 = right2;
	}

	public String getRight3() {
		return right3;
	}

	public void setRight3(String right3) {
		this.right3 = right3;
	}

	public String getPushDate() {
		return pushDate;
	}

	public void setPushDate(String pushDate) {
		this.pushDate = pushDate;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
}
