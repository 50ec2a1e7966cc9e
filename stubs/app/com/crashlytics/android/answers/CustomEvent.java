/*
 * Stand-in for the Crashlytics Answers custom event, which no registry here serves: a named event.
 */
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
