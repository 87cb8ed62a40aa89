/*
 * Holds one test file's name and path, its status and summary text, a selection flag, and start
 * and end times that stay -1 until set. clone gives a separate TestFile starting with the same
 * values, so setters on one copy leave the other unchanged.
 */
package com.quasarel.sdcardtester;

public class TestFile implements Cloneable{
    private String name;
    private String path;
    private String status;
    private String summary;
    private boolean selected;

    private long startTime;
    private long endTime;

    /**
     * Defaults come first, so status and summary start empty and both times at -1; name and path
     * then take the arguments as given, null included.
     */
    public TestFile(String name, String path) {
        this.startTime = -1;
        this.endTime = -1;
        this.name = "";
        this.path = "";
        this.selected = false;
        this.status = "";
        this.summary = "";

        this.name = name;
        this.path = path;
    }

    @Override
    public TestFile clone() {
        try {
            // super.clone copies every field, status and summary included, with the String values
            // shared by both objects.
            TestFile clone = (TestFile) super.clone();
            clone.startTime=this.startTime;
            clone.endTime=this.endTime;
            clone.name=this.name;
            clone.path=this.path;
            clone.selected=this.selected;
            return clone;
        } catch (CloneNotSupportedException e) {
            // TestFile implements Cloneable, so super.clone does not throw here.
            throw new AssertionError();
        }
    }

    public String getStatus() {
        return this.status;
    }

    public String getPath() {
        return this.path;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getName() {
        return this.name;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
