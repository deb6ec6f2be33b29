/*
 * Holds one course as the viewer uses it: its id, type, name, author, cover and media URLs, size,
 * trial value, lesson count and update time, along with its lesson list, its menu entries and a
 * reading progress value.
 */
package com.bravano.vvportal.viewer.course.model;

import java.util.ArrayList;

public class CourseInfo {
    public int courseId;
    public int courseType;
    public String courseName;
    public String courseAuthor;
    public String coverUrl;
    public String mediaUrl;
    public long courseSize;
    public int trial;
    public int lessonCount;
    public long updateTime;
    /**
     * The constructor stores both lists by reference, so the course and the caller share them and
     * a change made through either shows in both.
     */
    public ArrayList<LessonInfo> lessonList;
    public ArrayList<CourseMenuItem> menuList;
    public int readProgress;

    /**
     * Each field is taken positionally from the parameter of the same name, with no check or
     * default, so a null list stays null.
     */
    public CourseInfo(int courseId, int courseType, String courseName, String courseAuthor, String coverUrl,
                      String mediaUrl, long courseSize, int trial, int lessonCount, long updateTime,
                      ArrayList<LessonInfo> lessonList, ArrayList<CourseMenuItem> menuList, int readProgress) {
        this.courseId = courseId;
        this.courseType = courseType;
        this.courseName = courseName;
        this.courseAuthor = courseAuthor;
        this.coverUrl = coverUrl;
        this.mediaUrl = mediaUrl;
        this.courseSize = courseSize;
        this.trial = trial;
        this.lessonCount = lessonCount;
        this.updateTime = updateTime;
        this.lessonList = lessonList;
        this.menuList = menuList;
        this.readProgress = readProgress;
    }
}
