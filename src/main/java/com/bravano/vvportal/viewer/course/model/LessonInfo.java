/*
 * One lesson of a course, with its media and subtitle URLs, duration, size, download progress and
 * status, reading position and frame size; CourseInfo carries a list of these.
 */
package com.bravano.vvportal.viewer.course.model;

public class LessonInfo {
    public int lessonId;
    public int courseId;
    // 2 audio, 3 video
    public int courseType;
    public int lessonNo;
    public String lessonName;
    public String fileUrl;
    public String subtitleUrl;
    public int hasSubtitle;
    // ms
    public int duration;
    public long size;
    public int fileProgress;
    public int fileStatus;
    public int readPosition;
    // both callers pass 0
    public int flag;
    public int width;
    public int height;

    /**
     * Takes all sixteen fields positionally and stores them unchecked; neighbours such as
     * lessonId, courseId, courseType and lessonNo are all int, so a swapped pair still compiles
     * and only shows up as wrong data.
     */
    public LessonInfo(int lessonId, int courseId, int courseType, int lessonNo, String lessonName, String fileUrl,
                      String subtitleUrl, int hasSubtitle, int duration, long size, int fileProgress,
                      int fileStatus, int readPosition, int flag, int width, int height) {
        this.lessonId = lessonId;
        this.courseId = courseId;
        this.courseType = courseType;
        this.lessonNo = lessonNo;
        this.lessonName = lessonName;
        this.fileUrl = fileUrl;
        this.subtitleUrl = subtitleUrl;
        this.hasSubtitle = hasSubtitle;
        this.duration = duration;
        this.size = size;
        this.fileProgress = fileProgress;
        this.fileStatus = fileStatus;
        this.readPosition = readPosition;
        this.flag = flag;
        this.width = width;
        this.height = height;
    }
}
