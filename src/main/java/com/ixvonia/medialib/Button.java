/*
 * Library item whose only content is the Button item type.
 */
package com.ixvonia.medialib;

public class Button extends Item {
    public Button() { type = ItemType.Button; }
}
