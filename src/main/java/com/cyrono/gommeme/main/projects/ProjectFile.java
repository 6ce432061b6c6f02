/*
 * Pairs a project file with its selection flag for the projects list.
 */
package com.cyrono.gommeme.main.projects;

import java.io.File;

public class ProjectFile {

    public File file;
    public boolean selected;

    public ProjectFile(File file) {
        this.file = file;
    }
}
