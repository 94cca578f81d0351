package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One row of the new-exam screen: a class, a subject or a batch, with the selection flag that the
 * batch dialog toggles.
 */
public class CreateExamSubjectDetails {

    boolean isSelected;
    String classId;
    String className;
    String subjectId;
    String subjectName;
    String batchId;
    String batchName;

    public CreateExamSubjectDetails() {
    }

    public String getClassName() {
        return className;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getBatchName() {
        return batchName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
