package org.telnotix.board.entity;

import java.io.Serializable;

/**
 * One row of the setting table: a value stored under a code.
 */
public class Setting implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String code;
	private String value;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
