/*
 * An empty class with no fields or methods.
 */
package com.dorlatix.packetloss.ui.fragment;

public class MenuFragment {
}
