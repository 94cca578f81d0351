/*
 * Holds one parent's number; the empty constructor leaves it null.
 */
package com.pelrivo.ahujacareerinstituteadmin.views;

public class ParentsNumber {
    public String parentsNumber;

    public ParentsNumber() {
    }

    public ParentsNumber(String parentsNumber) {
        this.parentsNumber = parentsNumber;
    }
}
