// Stand-in for the screenshot-observer library (not shipped), written from its callers.
package com.abangfadli.shotwatch;

public class ScreenshotData {
    private final String fileName;

    public ScreenshotData(String fileName) { this.fileName = fileName; }

    public String getFileName() { return fileName; }
}
