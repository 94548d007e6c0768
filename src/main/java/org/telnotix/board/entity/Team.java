/*
 * Holds a team row and its member list. setMembers keeps the given list reference and getMembers
 * returns that same list, so changes made through either side show up in the team.
 */
package org.telnotix.board.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A team and its members; teamId 0 and 1 are the board's two teams.
 */
public class Team implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * Boxed, so it reads as null until set rather than 0.
	 */
	private Integer teamId;
	private String name;
	private String note;
	/**
	 * Null until setMembers is called.
	 */
	private List<Member> members;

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
	public List<Member> getMembers() {
		return members;
	}
	public void setMembers(List<Member> members) {
		this.members = members;
	}
}
