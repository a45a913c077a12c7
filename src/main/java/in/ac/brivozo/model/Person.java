/*
 * Carries the signed-in user's account details, credentials and session data as a Serializable
 * bean, so it can be placed in Android bundles and intent extras. Every field has a plain getter
 * and setter with no checks or conversion.
 */
package in.ac.brivozo.model;

import java.io.Serializable;

public class Person implements Serializable {
    private String LastAccountActivityID, ApiKey, LoginCode, LoginCodeCaption, UserName;
    private char LoginType;
    private int PersonID, DeviceID;
    private String Password, Image, LastLoginTime, PrimaryContact;
    private boolean Status, ASPEnable;


    /**
     * Starts every string as empty rather than null, LoginType as a space, numbers as 0 and flags
     * as false. Profile tests getImage() against an empty string to detect a missing photo, so on
     * a fresh Person an empty string, not null, is what marks an unset value.
     */
    public Person() {
        LastAccountActivityID = "";
        ApiKey = "";
        LoginCode = "";
        LoginCodeCaption = "";
        PersonID = 0;
        DeviceID = 0;
        UserName = "";
        LoginType = ' ';
        Status = false;
        ASPEnable = false;
        LastLoginTime = "";
        Password = "";
        Image = "";
        PrimaryContact = "";
    }

    public boolean isASPEnable() {
        return ASPEnable;
    }

    public void setASPEnable(boolean ASPEnable) {
        this.ASPEnable = ASPEnable;
    }

    public String getApiKey() {
        return ApiKey;
    }

    public void setApiKey(String apiKey) {
        ApiKey = apiKey;
    }

    public String getPrimaryContact() {
        return PrimaryContact;
    }

    public void setPrimaryContact(String primaryContact) {
        PrimaryContact = primaryContact;
    }

    public int getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(int deviceID) {
        DeviceID = deviceID;
    }

    public String getLoginCode() {
        return LoginCode;
    }

    public void setLoginCode(String loginCode) {
        LoginCode = loginCode;
    }

    public String getLoginCodeCaption() {
        return LoginCodeCaption;
    }

    public void setLoginCodeCaption(String loginCodeCaption) {
        LoginCodeCaption = loginCodeCaption;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    /**
     * Returns a space on a freshly constructed Person until setLoginType is called.
     */
    public char getLoginType() {
        return LoginType;
    }

    public void setLoginType(char loginType) {
        LoginType = loginType;
    }

    public boolean getStatus() {
        return Status;
    }

    public void setStatus(boolean status) {
        Status = status;
    }

    public int getPersonID() {
        return PersonID;
    }

    public void setPersonID(int personID) {
        PersonID = personID;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public String getLastLoginTime() {
        return LastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        LastLoginTime = lastLoginTime;
    }

    public String getLastAccountActivityID() {
        return LastAccountActivityID;
    }

    public void setLastAccountActivityID(String lastAccountActivityID) {
        LastAccountActivityID = lastAccountActivityID;
    }
}
