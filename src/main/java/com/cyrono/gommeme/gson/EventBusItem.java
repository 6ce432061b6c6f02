/*
 * Holds a title and a path, set once by the constructor and only read through getters after that.
 */
package com.cyrono.gommeme.gson;

public class EventBusItem {

    private String title;
    private String path;

    public EventBusItem(String title, String path) {
        this.path = path;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
