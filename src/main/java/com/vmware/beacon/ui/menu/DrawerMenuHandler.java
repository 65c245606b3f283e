package com.vmware.beacon.ui.menu;

/**
 * Implementations receive drawer selections as plain integer indexes, not MainMenu values.
 */
public interface DrawerMenuHandler {

  // see MainMenu.java for the menu number
  void selectMenu(int menuIdx);

}
