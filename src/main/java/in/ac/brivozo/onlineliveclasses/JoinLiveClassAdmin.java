/*
 * Holds one row of the admin live-class list. It has the same shape as JoinLiveClass, but with
 * StartTime and EndTime. JoinLiveClassAdminActivity fills lists of it with Gson, which matches
 * JSON keys to these field names, so renaming a field changes which key is read. Gson sets the
 * fields without calling the constructor.
 */
package in.ac.brivozo.onlineliveclasses;

import java.io.Serializable;

public class JoinLiveClassAdmin implements Serializable {

    private String BatchName;
    private String StartTime;
    private String EndTime;
    private String CrsDurBatchAllotID;
    /**
     * Gson leaves it at 0 when the key is absent from the element.
     */
    private int Total;

    public JoinLiveClassAdmin(String BatchName,String StartTime,String EndTime,String CrsDurBatchAllotID,int Total){
        this.BatchName = BatchName;
        this.StartTime = StartTime;
        this.EndTime = EndTime;
        this.CrsDurBatchAllotID = CrsDurBatchAllotID;
        this.Total = Total;
    }

    public String getBatchName() {
        return BatchName;
    }

    public void setBatchName(String batchName) {
        BatchName = batchName;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public String getCrsDurBatchAllotID() {
        return CrsDurBatchAllotID;
    }

    public void setCrsDurBatchAllotID(String crsDurBatchAllotID) {
        CrsDurBatchAllotID = crsDurBatchAllotID;
    }

    public int getTotal() {
        return Total;
    }

    public void setTotal(int total) {
        Total = total;
    }
}
