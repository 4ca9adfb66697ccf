package com.fenrimex.jst.sortlistview;

/**
 * One row of a letter-sorted list: a contact (or a customer) and the letter it sorts under, "A" to
 * "Z" or "#".
 */
public class SortModel {
	private String code;// 联系人code
	private String name;// 姓名
	private String head;// 头像地址
	private String sex;// 性别
	private String tel;// 电话
	private String relation;// 关系, e.g. "好友" or "公共账号"
	private String sortLetters;// 首字母

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
