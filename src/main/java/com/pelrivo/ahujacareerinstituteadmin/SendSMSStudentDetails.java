/*
 * Holds one student entry for SMS sending: identity, batch, subject, message, guardian lists and a
 * selection flag. It has only fields, two constructors and getters and setters, with no checks or
 * derived values.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import java.util.ArrayList;

public class SendSMSStudentDetails {

    /**
     * Fields are package-private, so code in this package can read and write them directly without
     * the accessors.
     */
    boolean isSelected;
	String studentName;
	String studentNo;
	String batchName;
	String subject;
	String message;
	String studentId;
	/**
	 * The guardian values are kept as four separate lists, each stored and returned as the same
	 * reference it was given.
	 */
	ArrayList<String> guardianId;
	ArrayList<String> guardianName;
	ArrayList<String> guardianNumber;
	ArrayList<String> guardianRole;

	/**
	 * Leaves every string and list null and isSelected false.
	 */
	public SendSMSStudentDetails() {
	}

	/**
	 * Stores each list reference as passed, so later changes the caller makes to those lists show
	 * through this object.
	 */
	public SendSMSStudentDetails(String studentName, String studentNo, String batchName, String subject, String message,
			String studentId, ArrayList<String> guardianId, ArrayList<String> guardianName,
			ArrayList<String> guardianNumber, ArrayList<String> guardianRole, boolean isSelected) {
		super();

		this.studentName = studentName;
		this.studentNo = studentNo;
		this.batchName = batchName;
		this.subject = subject;
		this.message = message;
		this.studentId = studentId;
		this.guardianId = guardianId;
		this.guardianName = guardianName;
		this.guardianNumber = guardianNumber;
		this.guardianRole = guardianRole;
        this.isSelected = isSelected;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getStudentNo() {
		return studentNo;
	}

	public void setStudentNo(String studentNo) {
		this.studentNo = studentNo;
	}

	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	/**
	 * Returns the stored list itself, so a caller that edits it changes this object's data.
	 */
	public ArrayList<String> getGuardianId() {
		return guardianId;
	}

	public void setGuardianId(ArrayList<String> guardianId) {
		this.guardianId = guardianId;
	}

	public ArrayList<String> getGuardianName() {
		return guardianName;
	}

	public void setGuardianName(ArrayList<String> guardianName) {
		this.guardianName = guardianName;
	}

	public ArrayList<String> getGuardianNumber() {
		return guardianNumber;
	}

	public void setGuardianNumber(ArrayList<String> guardianNumber) {
		this.guardianNumber = guardianNumber;
	}

	public ArrayList<String> getGuardianRole() {
		return guardianRole;
	}

	public void setGuardianRole(ArrayList<String> guardianRole) {
		this.guardianRole = guardianRole;
	}

	public boolean isSelected() {
		return this.isSelected;
	}

	/**
	 * The setter is named setIsSelected to match the isSelected getter.
	 */
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
