/*
 * Declares an empty public class that has no fields or methods.
 */
package com.vmware.mobile.ui.common;

public class TextJustifier {
}
