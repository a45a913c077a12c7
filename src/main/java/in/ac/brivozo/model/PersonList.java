/*
 * Read-only holder of a name, code and id, all final and fixed to empty strings by its
 * package-private constructor, the only one present.
 */
package in.ac.brivozo.model;

public class PersonList {
    private final String Name, Code, ID;

    PersonList() {
        Name = "";
        Code = "";
        ID = "";
    }


    public String getName() {
        return Name;
    }

    public String getCode() {
        return Code;
    }

    public String getID() {
        return ID;
    }
}
