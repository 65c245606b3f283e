package com.vmware.beacon.model;

/**
 * The state an entity command leads to; only a parameter type of the detail's duration dialog.
 */
public class ZEntityState
{
}
