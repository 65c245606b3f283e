package com.vmware.beacon.ui;

import com.vmware.beacon.ui.control.ActionBarController;

/**
 * Common interface that can handle the display of action bar.
 */
public interface ActionBarInterface {

    /**
     * Returns the controller that displays this component's action bar.
     */
    ActionBarController getActionBarController();
}
