/*
 * Callback that the dashboard fires when its grid opens a parent menu's children or returns to the
 * top level.
 */
package in.ac.brivozo;

interface MenuClickedListener {
    void onCloseMenu();

    void onOpenMenu();
}
