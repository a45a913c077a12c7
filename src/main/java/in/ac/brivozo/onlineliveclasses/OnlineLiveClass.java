/*
 * Holds one archived live-class video as Gson fills it from JSON; fields keep the JSON key names
 * and are read only through the getters.
 */
package in.ac.brivozo.onlineliveclasses;

import com.google.gson.annotations.SerializedName;

/**
 * One archived live-class video, filled by Gson from the video list. StartFrom and EndTo are the
 * published clip's bounds in whole seconds.
 */
public class OnlineLiveClass {
    /**
     * Accepts the key "ID" or "Id"; if both appear, the one read last wins.
     */
    @SerializedName(value = "ID", alternate = {"Id"})
    private String ID;
    private String BatchName, ClassDate, VideoUrl, Name, PublishedOn, VideoPublishID, VideoDuration;
    private boolean Publish;
    /**
     * Keys absent from the JSON leave these at 0 and Publish at false.
     */
    private int StartFrom, EndTo;

    public String getId() {
        return ID;
    }

    public String getBatchName() {
        return BatchName;
    }

    public String getClassDate() {
        return ClassDate;
    }

    public String getVideoUrl() {
        return VideoUrl;
    }

    public String getName() {
        return Name;
    }

    public boolean isPublish() {
        return Publish;
    }

    public String getPublishedOn() {
        return PublishedOn;
    }

    public String getVideoPublishID() {
        return VideoPublishID;
    }

    public int getStartFrom() {
        return StartFrom;
    }

    public int getEndTo() {
        return EndTo;
    }

    public String getVideoDuration() {
        return VideoDuration;
    }
}
