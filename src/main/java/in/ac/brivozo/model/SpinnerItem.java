/*
 * Holds one spinner entry: display text plus an int key, a string key and an int reference, which
 * default to 0 or empty. The no-argument form gives the "- Select -" prompt row.
 */
package in.ac.brivozo.model;

public class SpinnerItem {
    private int Key, Reference;
    private String Value, StringKey;


    public SpinnerItem() {
        Key = 0;
        Value = "- Select -";
        Reference = 0;
        StringKey = "";
    }

    public SpinnerItem(String value) {
        Key = 0;
        Value = value;
        Reference = 0;
        StringKey = "";
    }


    public SpinnerItem(int key, String value) {
        Key = key;
        Value = value;
        Reference = 0;
        StringKey = "";
    }

    public SpinnerItem(String stringKey, String value) {
        Value = value;
        StringKey = stringKey;
        Key = 0;
        Reference = 0;
    }

    public void setStringKey(String stringKey) {
        StringKey = stringKey;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public Integer getReference() {
        return Reference;
    }

    /**
     * The Integer getters and setters box the int fields; passing null to setKey or setReference
     * throws NullPointerException on unboxing.
     */
    public void setReference(Integer reference) {
        Reference = reference;
    }

    public Integer getKey() {
        return Key;
    }

    public void setKey(Integer key) {
        Key = key;
    }

    public String getStringKey() {
        return StringKey;
    }
}
