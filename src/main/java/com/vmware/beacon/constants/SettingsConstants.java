/*
 * Declares an empty class that holds no settings constants.
 */
package com.vmware.beacon.constants;

public class SettingsConstants
{
}
