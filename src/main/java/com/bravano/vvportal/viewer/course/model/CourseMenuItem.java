/*
 * One entry of a course menu tree: it names its parent by parentNodeId and is ordered among its
 * siblings by nodeOrder, as CourseMenuHelper.arrangeMenu reads them.
 */
package com.bravano.vvportal.viewer.course.model;

public class CourseMenuItem {
    public int courseId;
    /**
     * Compared with other items' nodeId; arrangeMenu treats an item as a root when no folder in
     * the same list has this id.
     */
    public int parentNodeId;
    public int nodeId;
    public String nodeName;
    public int nodeLevel;
    public int nodeOrder;
    // 1 folder, 2 lesson
    public int nodeType;
    public int lessonId;
    public int lessonNo;

    public CourseMenuItem(int courseId, int parentNodeId, int nodeId, String nodeName, int nodeLevel,
                          int nodeOrder, int nodeType, int lessonId, int lessonNo) {
        this.courseId = courseId;
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.nodeLevel = nodeLevel;
        this.nodeOrder = nodeOrder;
        this.nodeType = nodeType;
        this.lessonId = lessonId;
        this.lessonNo = lessonNo;
    }
}
