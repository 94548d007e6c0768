/*
 * Holds one member row with plain getters and setters. Number and seqnum are boxed and the text
 * fields are Strings, so any of them may be null.
 */
package org.telnotix.board.entity;

import java.io.Serializable;

/**
 * A team member. Equality stays identity: EditTeamActivity removes rows by it.
 */
public class Member implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field is a wrapper or a String, so an unset value reads as null rather than 0 or an
	 * empty string. Callers that unbox number, teamId or seqnum must check for null first.
	 */
	private Long id;
	/**
	 * An Integer, like Team.teamId, and separate from the Long id.
	 */
	private Integer teamId;
	private Integer number;
	private String position;
	private String name;
	private String note;
	private Integer seqnum;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getTeamId() {
		return teamId;
	}
	public void setTeamId(Integer teamId) {
		this.teamId = teamId;
	}
	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public Integer getSeqnum() {
		return seqnum;
	}
	public void setSeqnum(Integer seqnum) {
		this.seqnum = seqnum;
	}
}
