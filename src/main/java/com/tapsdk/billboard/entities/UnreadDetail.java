/*
 * Holds a message id and its text from one details item.
 */
package com.tapsdk.billboard.entities;

import java.io.Serializable;

/**
 * One message with its text in the asked language.
 */
public class UnreadDetail implements Serializable {
    public int id;
    public String content;
}
