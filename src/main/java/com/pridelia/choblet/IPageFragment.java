/*
 * Calls a page offers for filtering by text, type and area, map toggling and button visibility.
 */
package com.pridelia.choblet;

public interface IPageFragment {
    void setFilter(String s);
    void showMap(boolean bShowMap);
    void setPlaceTypeAndArea(String strArea, String strType);
    boolean showRegionsButton();
    boolean showSearchButton();
    boolean showMapButton();
    boolean showPlacesTab();
}
