/*
 * A plain bean for one inquiry, filled field by field through setters with no checks or
 * conversions; InquiryDetailsAdapter shows six of its fields in a row and copies every field but
 * studentName and className into the edit screen's list.
 */
package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One inquiry from api/inquirylists, shown as a row by InquiryDetailsAdapter. followUpDate is the
 * server's raw "yyyy-MM-dd HH:mm:ss" text; empty optional fields hold "-".
 */
public class InquiryDetails {

    /**
     * Stays 0 if never set; the adapter sends it as decimal text at the first position of the edit
     * list.
     */
    private int inquiryId;
    private String firstName;
    private String middleName;
    private String lastName;
    /**
     * Kept apart from firstName, middleName and lastName and never derived from them here: the row
     * shows this field while the edit form gets the three parts.
     */
    private String studentName;
    private String parentName;
    private String studentMobNumber;
    /**
     * One string that may hold several numbers joined with ", "; the adapter calls split on it
     * directly, so it must not be null when a row is bound.
     */
    private String parentMobNumber;
    private String studentEmailAddress;
    private String parentEmailAddress;
    /**
     * Stays 0 if never set; className is the text the row shows, while classId is what the edit
     * list carries.
     */
    private int classId;
    private String className;
    private String studentAddress;
    private String discussionWith;
    private String inquiryDescription;
    private String remarks;
    /**
     * The adapter reformats this text twice, once for the row and once for the edit list, so both
     * depend on it keeping the server's layout.
     */
    private String followUpDate;

    public int getInquiryId() {
        return inquiryId;
    }

    public void setInquiryId(int inquiryId) {
        this.inquiryId = inquiryId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getStudentMobNumber() {
        return studentMobNumber;
    }

    public void setStudentMobNumber(String studentMobNumber) {
        this.studentMobNumber = studentMobNumber;
    }

    public String getParentMobNumber() {
        return parentMobNumber;
    }

    public void setParentMobNumber(String parentMobNumber) {
        this.parentMobNumber = parentMobNumber;
    }

    public String getStudentEmailAddress() {
        return studentEmailAddress;
    }

    public void setStudentEmailAddress(String studentEmailAddress) {
        this.studentEmailAddress = studentEmailAddress;
    }

    public String getParentEmailAddress() {
        return parentEmailAddress;
    }

    public void setParentEmailAddress(String parentEmailAddress) {
        this.parentEmailAddress = parentEmailAddress;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getStudentAddress() {
        return studentAddress;
    }

    public void setStudentAddress(String studentAddress) {
        this.studentAddress = studentAddress;
    }

    public String getDiscussionWith() {
        return discussionWith;
    }

    public void setDiscussionWith(String discussionWith) {
        this.discussionWith = discussionWith;
    }

    public String getInquiryDescription() {
        return inquiryDescription;
    }

    public void setInquiryDescription(String inquiryDescription) {
        this.inquiryDescription = inquiryDescription;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getFollowUpDate() {
        return followUpDate;
    }

    public void setFollowUpDate(String followUpDate) {
        this.followUpDate = followUpDate;
    }
}
