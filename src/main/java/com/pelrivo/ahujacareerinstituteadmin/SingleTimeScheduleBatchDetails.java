/*
 * Holds one batch's id and name for the batch list rows.
 */
package com.pelrivo.ahujacareerinstituteadmin;

public class SingleTimeScheduleBatchDetails {
    public Integer batchId;
    public String batchName;
}
