/*
 * Empty class with no members, holding no state or behaviour.
 */
package com.cx.droid.xgg.page;

public class HelpActivity {
}
