// Stand-in for the "introduction" library's Slide (com.rubengees.introduction): one page of an
// app tutorial, built with chained setters that store the values.
package com.rubengees.introduction.entity;

/**
 * Setters only store each value and return this; nothing reads them here.
 */
public class Slide {

    private int colorResource;
    private String title;
    private String description;
    private int imageResource;

    public Slide withColorResource(int colorResource) {
        this.colorResource = colorResource;
        return this;
    }

    public Slide withTitle(String title) {
        this.title = title;
        return this;
    }

    public Slide withDescription(String description) {
        this.description = description;
        return this;
    }

    public Slide withImage(int imageResource) {
        this.imageResource = imageResource;
        return this;
    }
}
