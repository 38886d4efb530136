/*
 * Holds a list answer's success flag and its parsed items.
 */
package com.tapsdk.billboard.entities;

import java.util.ArrayList;

/**
 * A list answer of the billboard server.
 */
public class ListResponseBean<T> {
    public boolean success;
    public ArrayList<T> dataList;
}
