/*
 * Holds one unread id; a missing id in the answer reads 0.
 */
package com.tapsdk.billboard.entities;

/**
 * Id of one message that the device has not read yet.
 */
public class UnreadItem {
    public int id;
}
