/*
 * Holds one navigation menu entry with its display name, ids, drawable resource and target names,
 * plus a list of ChildMenu entries that carry the same fields except the child list. The
 * three-argument constructor prepares an entry for children: it creates an empty list and sets
 * AppId to 0. The no-argument constructor leaves every reference field null and every int 0.
 * ChildMenu is an inner, non-static class, so each one must be created through an existing Menu
 * instance.
 */
package in.ac.brivozo.model;

import java.util.ArrayList;

public class Menu {
    private String MenuName, ActivityName, Image, NavigateURL;
    private int MenuID, AssociatedApp, AppId, DrawableRes;
    /**
     * Null after the no-argument constructor until setChildMenu is called.
     */
    private ArrayList<ChildMenu> childMenu;

    public Menu(String menuName, int menuID, int drawableRes) {
        MenuName = menuName;
        MenuID = menuID;
        AppId = 0;
        DrawableRes = drawableRes;
        childMenu = new ArrayList<>();
    }

    public Menu() {
    }

    public int getAppId() {
        return AppId;
    }

    public void setAppId(int appId) {
        AppId = appId;
    }

    public int getDrawableRes() {
        return DrawableRes;
    }

    public void setDrawableRes(int drawableRes) {
        DrawableRes = drawableRes;
    }

    /**
     * Returns the stored list itself, so adding to it changes this menu's children.
     */
    public ArrayList<ChildMenu> getChildMenu() {
        return childMenu;
    }

    /**
     * Keeps the given reference rather than a copy, so later changes the caller makes to that list
     * show up here.
     */
    public void setChildMenu(ArrayList<ChildMenu> childMenu) {
        this.childMenu = childMenu;
    }

    public int getAssociatedApp() {
        return AssociatedApp;
    }

    public void setAssociatedApp(int associatedApp) {
        AssociatedApp = associatedApp;
    }

    public String getMenuName() {
        return MenuName;
    }

    public void setMenuName(String menuName) {
        MenuName = menuName;
    }

    public String getNavigateURL() {
        return NavigateURL;
    }

    public void setNavigateURL(String navigateURL) {
        NavigateURL = navigateURL;
    }

    public String getActivityName() {
        return ActivityName;
    }

    public void setActivityName(String activityName) {
        ActivityName = activityName;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public int getMenuID() {
        return MenuID;
    }

    public void setMenuID(int menuID) {
        MenuID = menuID;
    }

    /**
     * Non-static, so each instance holds a reference to its enclosing Menu and is created with
     * menu.new ChildMenu(...).
     */
    public class ChildMenu {
        private int AssociatedApp, DrawableRes;
        private String MenuName, ActivityName, Image, NavigateURL;
        private int MenuID, AppId;

        /**
         * Sets only the name, the activity name and AppId; DrawableRes, MenuID and AssociatedApp
         * stay 0, and Image and NavigateURL stay null.
         */
        public ChildMenu(String menuName, String activityName) {
            MenuName = menuName;
            ActivityName = activityName;
            AppId = 0;
        }

        public ChildMenu() {
        }

        public int getAppId() {
            return AppId;
        }

        public void setAppId(int appId) {
            AppId = appId;
        }

        public int getDrawableRes() {
            return DrawableRes;
        }

        public void setDrawableRes(int drawableRes) {
            DrawableRes = drawableRes;
        }

        public int getAssociatedApp() {
            return AssociatedApp;
        }

        public void setAssociatedApp(int associatedApp) {
            AssociatedApp = associatedApp;
        }

        public String getMenuName() {
            return MenuName;
        }

        public void setMenuName(String menuName) {
            MenuName = menuName;
        }

        public String getNavigateURL() {
            return NavigateURL;
        }

        public void setNavigateURL(String navigateURL) {
            NavigateURL = navigateURL;
        }

        public String getActivityName() {
            return ActivityName;
        }

        public void setActivityName(String activityName) {
            ActivityName = activityName;
        }

        public String getImage() {
            return Image;
        }

        public void setImage(String image) {
            Image = image;
        }

        public int getMenuID() {
            return MenuID;
        }

        public void setMenuID(int menuID) {
            MenuID = menuID;
        }
    }
}
