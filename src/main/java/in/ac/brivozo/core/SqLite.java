/*
 * Keeps the app's local state in one SQLite file with three tables: Setting (name to text value),
 * Person (one row per login code) and Menu (rows tied to a person only by login code). The Status
 * column marks the active person; getPerson and getPersonServiceList both read only rows with
 * Status = 1. insertNewPerson sets its own row to 1 but leaves other rows alone, and ActivePerson
 * does the same, so keeping one person active depends on callers first resetting every status
 * through unActiveAndDeletePerson. Each method gets its handle from SQLiteOpenHelper, which reuses
 * an open database.
 */
package in.ac.brivozo.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.ac.brivozo.model.Menu;
import in.ac.brivozo.model.Person;

import java.util.ArrayList;

/**
 * Local store: named text values (such as the "API" base address), the people who logged in on
 * this device, at most one of them active, and each person's menus.
 */
public class SqLite extends SQLiteOpenHelper {
    /**
     * Changing this name makes the helper open a different, empty file.
     */
    private static final String DATABASE_NAME = "brivozo.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; onCreate runs only when
     * the file is new, so the tables below are built once per install.
     */
    private static final int DATABASE_VERSION = 1;

    public SqLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Name is the primary key, so setValues with CONFLICT_REPLACE overwrites an existing name
        // instead of adding a second row.
        db.execSQL("CREATE TABLE Setting (Name TEXT PRIMARY KEY, Value TEXT)");
        // LoginCode is the primary key, so storing the same code again replaces that person;
        // Status and ASPEnable hold 0 or 1, and LoginType holds one character as text.
        db.execSQL("CREATE TABLE Person (LoginCode TEXT PRIMARY KEY, LoginCodeCaption TEXT, UserName TEXT, LoginType TEXT,"
                + " PersonID INTEGER, DeviceID INTEGER, ApiKey TEXT, Password TEXT, Image TEXT, LastLoginTime TEXT,"
                + " LastAccountActivityID TEXT, PrimaryContact TEXT, Status INTEGER, ASPEnable INTEGER)");
        // Menu has no key and no foreign key, so deleting a person must clear this table by login
        // code too, as deletePerson does.
        db.execSQL("CREATE TABLE Menu (LoginCode TEXT, MenuID INTEGER, MenuName TEXT, ActivityName TEXT, Image TEXT,"
                + " NavigateURL TEXT, AssociatedApp INTEGER, AppId INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getValues(String name) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT Value FROM Setting WHERE Name = ?", new String[]{name})) {
            // An absent name and a stored NULL both give "", so an unset "API" address leaves a
            // relative path unchanged when AsyncRequest prefixes it; the try block closes the
            // cursor.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        }
    }

    public void setValues(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Value", value);
        getWritableDatabase().insertWithOnConflict("Setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The active person, or a new empty Person (status false) when nobody is active.
     */
    public Person getPerson() {
        // readPersons orders by rowid, so if more than one row has Status 1 the earliest stored
        // row is returned.
        ArrayList<Person> persons = readPersons("Status = 1");
        return persons.isEmpty() ? new Person() : persons.get(0);
    }

    public ArrayList<Person> getPersons() {
        // A null filter reads every stored person, active or not, in rowid order.
        return readPersons(null);
    }

    /**
     * Stores the person as the active one, together with the person's menus.
     */
    public void insertNewPerson(Person person, ArrayList<Menu> menus) {
        SQLiteDatabase db = getWritableDatabase();
        // The person row and all menu rows commit together; if any step throws, endTransaction
        // runs without setTransactionSuccessful and everything rolls back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("LoginCode", person.getLoginCode());
            values.put("LoginCodeCaption", person.getLoginCodeCaption());
            values.put("UserName", person.getUserName());
            // The char is stored as a one-character string; readPersons reads back its first
            // character, or ' ' when empty or null.
            values.put("LoginType", String.valueOf(person.getLoginType()));
            values.put("PersonID", person.getPersonID());
            values.put("DeviceID", person.getDeviceID());
            values.put("ApiKey", person.getApiKey());
            values.put("Password", person.getPassword());
            values.put("Image", person.getImage());
            values.put("LastLoginTime", person.getLastLoginTime());
            values.put("LastAccountActivityID", person.getLastAccountActivityID());
            values.put("PrimaryContact", person.getPrimaryContact());
            // Always stored as active, whatever status the passed person carries.
            values.put("Status", 1);
            values.put("ASPEnable", person.isASPEnable() ? 1 : 0);
            // REPLACE deletes the row with the same LoginCode and inserts a new one, so a re-login
            // moves the person to the end of the rowid order used by getPersons.
            db.insertWithOnConflict("Person", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Clearing the old menus first keeps a re-login from piling duplicate rows into the
            // keyless Menu table.
            db.delete("Menu", "LoginCode = ?", new String[]{person.getLoginCode()});
            for (Menu menu : menus) {
                ContentValues menuValues = new ContentValues();
                menuValues.put("LoginCode", person.getLoginCode());
                menuValues.put("MenuID", menu.getMenuID());
                menuValues.put("MenuName", menu.getMenuName());
                menuValues.put("ActivityName", menu.getActivityName());
                menuValues.put("Image", menu.getImage());
                menuValues.put("NavigateURL", menu.getNavigateURL());
                menuValues.put("AssociatedApp", menu.getAssociatedApp());
                menuValues.put("AppId", menu.getAppId());
                db.insert("Menu", null, menuValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gives every stored person the given status; the given person, when not null, is deleted with
     * the person's menus.
     */
    public void unActiveAndDeletePerson(int status, Person person) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Status", status);
        // A null where clause updates every person; with status 0 no one is left active, so
        // getPerson returns an empty Person.
        db.update("Person", values, null, null);
        if (person != null) {
            deletePerson(db, person.getLoginCode());
        }
    }

    public void ActivePerson(String code) {
        ContentValues values = new ContentValues();
        values.put("Status", 1);
        // Only the matching row changes; an unknown code updates nothing, and other rows keep
        // whatever status they had.
        getWritableDatabase().update("Person", values, "LoginCode = ?", new String[]{code});
    }

    /**
     * Deletes the active person and the person's menus.
     */
    public void deleteSinglePerson() {
        Person person = getPerson();
        // getPerson returns a Person with status false when no one is active, so this skips
        // deletion in that case.
        if (person.getStatus()) {
            deletePerson(getWritableDatabase(), person.getLoginCode());
        }
    }

    /**
     * The active person's menus, in the order they were stored.
     */
    public ArrayList<Menu> getPersonServiceList() {
        ArrayList<Menu> menus = new ArrayList<>();
        // The join keeps only menus whose person has Status 1; ordering by the Menu rowid returns
        // them in the order insertNewPerson's loop added them.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT m.MenuID, m.MenuName, m.ActivityName, m.Image, m.NavigateURL,"
                + " m.AssociatedApp, m.AppId FROM Menu m JOIN Person p ON p.LoginCode = m.LoginCode WHERE p.Status = 1"
                + " ORDER BY m.rowid", null)) {
            while (cursor.moveToNext()) {
                Menu menu = new Menu();
                menu.setMenuID(cursor.getInt(0));
                menu.setMenuName(cursor.getString(1));
                menu.setActivityName(cursor.getString(2));
                menu.setImage(cursor.getString(3));
                menu.setNavigateURL(cursor.getString(4));
                menu.setAssociatedApp(cursor.getInt(5));
                menu.setAppId(cursor.getInt(6));
                menus.add(menu);
            }
        }
        return menus;
    }

    private void deletePerson(SQLiteDatabase db, String loginCode) {
        // Menus go first, then the person row, both matched on the same login code.
        db.delete("Menu", "LoginCode = ?", new String[]{loginCode});
        db.delete("Person", "LoginCode = ?", new String[]{loginCode});
    }

    private ArrayList<Person> readPersons(String where) {
        ArrayList<Person> persons = new ArrayList<>();
        // A null column list reads all columns, which getColumnIndexOrThrow then looks up by name.
        try (Cursor cursor = getReadableDatabase().query("Person", null, where, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                Person person = new Person();
                person.setLoginCode(cursor.getString(cursor.getColumnIndexOrThrow("LoginCode")));
                person.setLoginCodeCaption(cursor.getString(cursor.getColumnIndexOrThrow("LoginCodeCaption")));
                person.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("UserName")));
                String loginType = cursor.getString(cursor.getColumnIndexOrThrow("LoginType"));
                person.setLoginType(loginType == null || loginType.isEmpty() ? ' ' : loginType.charAt(0));
                person.setPersonID(cursor.getInt(cursor.getColumnIndexOrThrow("PersonID")));
                person.setDeviceID(cursor.getInt(cursor.getColumnIndexOrThrow("DeviceID")));
                person.setApiKey(cursor.getString(cursor.getColumnIndexOrThrow("ApiKey")));
                person.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("Password")));
                person.setImage(cursor.getString(cursor.getColumnIndexOrThrow("Image")));
                person.setLastLoginTime(cursor.getString(cursor.getColumnIndexOrThrow("LastLoginTime")));
                person.setLastAccountActivityID(cursor.getString(cursor.getColumnIndexOrThrow("LastAccountActivityID")));
                person.setPrimaryContact(cursor.getString(cursor.getColumnIndexOrThrow("PrimaryContact")));
                // Only the value 1 counts as true; 0 or any other number gives false.
                person.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("Status")) == 1);
                person.setASPEnable(cursor.getInt(cursor.getColumnIndexOrThrow("ASPEnable")) == 1);
                persons.add(person);
            }
        }
        return persons;
    }
}
