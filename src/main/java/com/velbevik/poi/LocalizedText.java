/*
 * Plain mutable holder for a title, subtitle and description string.
 */
package com.velbevik.poi;

public final class LocalizedText {
    public String title;
    public String subtitle;
    public String description;
}
