/*
 * Plain holder with a single field and no behaviour of its own.
 */
package me.brasavel.houseclub.api.model;

/**
 * A photo border design: the address of its picture.
 */
public class ImagesBorder {
    public String src;
}
