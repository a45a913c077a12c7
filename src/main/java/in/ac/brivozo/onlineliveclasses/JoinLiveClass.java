/*
 * Holds one row of the student live-class list: a batch name, start and end times kept as text, an
 * allotment ID and an integer total. JoinLiveClassActivity builds one for each element of the
 * response's data array and hands the list to JoinLiveClassListAdapter. It implements
 * Serializable, so instances can go through Java serialization.
 */
package in.ac.brivozo.onlineliveclasses;

import java.io.Serializable;

public class JoinLiveClass implements Serializable {
    private String BatchName;
    private String TimeFrom;
    private String TimeTo;
    private String CrsDurBatchAllotID;
    /**
     * Read with getInt, so a value that is not a number makes the whole response fail to parse.
     */
    private int Total;

    public JoinLiveClass(String BatchName,String TimeFrom,String TimeTo,String CrsDurBatchAllotID,int Total){
        this.BatchName = BatchName;
        this.TimeFrom = TimeFrom;
        this.TimeTo = TimeTo;
        this.CrsDurBatchAllotID = CrsDurBatchAllotID;
        this.Total = Total;
    }

    public String getBatchName() {
        return BatchName;
    }

    public void setBatchName(String batchName) {
        BatchName = batchName;
    }

    public String getTimeFrom() {
        return TimeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        TimeFrom = timeFrom;
    }

    public String getTimeTo() {
        return TimeTo;
    }

    public void setTimeTo(String timeTo) {
        TimeTo = timeTo;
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
