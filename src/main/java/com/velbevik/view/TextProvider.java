/*
 * Contract for objects that supply display texts. Three of its four getters are deprecated.
 */
package com.velbevik.view;

public interface TextProvider
{
    String getName2();

    @Deprecated
    String getSubjectKey();

    @Deprecated
    String getSubtitle();

    @Deprecated
    String getDescription();
}
