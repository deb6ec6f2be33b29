/*
 * Exercises BookDao's course storage. A course, its lessons and its menu nodes are saved, then
 * read back through getCourseInfo, which the tests expect to return lessons sorted by number, menu
 * nodes arranged folder-first, and read positions with a progress value. The second test covers
 * the download side. It plans file rows from a saved course, filters them by lesson download
 * status, and changes lesson status through markLessonsWaiting and pauseDownloadingLessons.
 */
package com.bravano.vvportal.database;

import static com.bravano.vvportal.database.ContentDaoTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.viewer.course.model.CourseInfo;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;
import com.bravano.vvportal.viewer.course.model.LessonInfo;
import com.bravano.vvportal.viewer.pdf.data.model.FileInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CourseTest extends AppTestBase {
    private final BookDao dao = BookDao.getInstance();

    /**
     * Course named "C" plus its id, which the first test checks as "C5"; only the id and type vary
     * between calls.
     */
    static CourseInfo course(int id, int type) {
        return new CourseInfo(id, type, "C" + id, "au", "http://h/c/cover.jpg", "m", 1000, 1, 2, 0, null, null, 0);
    }

    /**
     * Builds a lesson with an mp3 URL derived from its number (lesson 2 gets .../02.mp3) and a
     * flag argument that is 1 only when a subtitle name is given; size feeds getCourseMediaSize,
     * which sums 100 and 200 to 300 below.
     */
    private static LessonInfo lesson(int no, String subtitle, long size) {
        return new LessonInfo(no, 5, 2, no, "L" + no, "http://h/c/0" + no + ".mp3", subtitle, subtitle == null ? 0 : 1,
                120, size, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Menu node; a parent of 0 marks a root, as node 10 and node 12 use, and the lesson number is
     * passed twice.
     */
    private static CourseMenuItem node(int id, int parent, int type, int order, int lessonNo) {
        return new CourseMenuItem(5, parent, id, "n" + id, 1, order, type, lessonNo, lessonNo);
    }

    /**
     * Collects either readPosition or fileStatus in lesson-list order, so one helper serves both
     * the read-record and the download-status assertions.
     */
    private static List<Integer> lessonValues(CourseInfo c, boolean positions) {
        List<Integer> values = new ArrayList<>();
        for (LessonInfo l : c.lessonList) {
            values.add(positions ? l.readPosition : l.fileStatus);
        }
        return values;
    }

    @Test
    public void courseInfoWithLessonsMenuAndReadRecords() throws Exception {
        // Member 7 here is the same member id passed to every read-record call below.
        ContentDaoTest.signIn(7);
        dao.saveCourseInfo(course(5, 3));
        // Lessons are saved as 2 then 1; the assertion expects getCourseInfo to return them as 1,
        // 2.
        dao.saveLessonInfos(list(lesson(2, null, 200), lesson(1, null, 100)));
        // Child node 11 is saved before its folder 10, so the expected order 10, 11, 12 cannot
        // come from insertion order.
        dao.saveCourseMenus(list(node(11, 10, 2, 1, 1), node(10, 0, 1, 2, 0), node(12, 0, 2, 3, 2)));
        CourseInfo c = dao.getCourseInfo(5);
        assertEquals("C5", c.courseName);
        assertEquals(2, c.lessonCount);
        assertEquals(List.of(1, 2), List.of(c.lessonList.get(0).lessonNo, c.lessonList.get(1).lessonNo));
        // the menu comes arranged: a folder, then its lesson, then the next root
        assertEquals(List.of(10, 11, 12), List.of(c.menuList.get(0).nodeId, c.menuList.get(1).nodeId,
                c.menuList.get(2).nodeId));
        assertEquals(1, c.readProgress);

        // Trace: lesson 2 is read at 30 (time 100), lesson 1 at 10 (time 200), then lesson 2 at 20
        // with the older time 50. Expected positions are 10 and 30, and progress 1 matches the
        // lesson with the latest time. Once lesson 1's record is gone it becomes 2.
        dao.saveCourseReadRecord(5, 7, 2, 30, 100);
        dao.saveCourseReadRecord(5, 7, 1, 10, 200);
        // an older read of lesson 2 does not hide the newer position
        dao.saveCourseReadRecord(5, 7, 2, 20, 50);
        c = dao.getCourseInfo(5);
        assertEquals(1, c.readProgress);
        assertEquals(List.of(10, 30), lessonValues(c, true));
        // One row goes for lesson 1. Both saves for lesson 2 stored rows, which is why
        // deleteCourseReadRecords then reports 2.
        assertEquals(1, dao.deleteCourseReadRecord(5, 7, 1));
        assertEquals(2, dao.getCourseInfo(5).readProgress);
        assertEquals(2, dao.deleteCourseReadRecords(5, 7));
        assertEquals(List.of(0, 0), lessonValues(dao.getCourseInfo(5), true));

        // Removing lessons and menu keeps the course row, so getCourseInfo still returns it with
        // empty lists; only an unknown id such as 6 gives null.
        dao.deleteLessonInfo(5);
        dao.deleteCourseMenu(5);
        c = dao.getCourseInfo(5);
        assertTrue(c.lessonList.isEmpty());
        assertTrue(c.menuList.isEmpty());
        assertNull(dao.getCourseInfo(6));
    }

    private static List<Integer> types(List<FileInfo> files) {
        List<Integer> types = new ArrayList<>();
        for (FileInfo f : files) {
            types.add(f.fileType * 10 + f.pageNo);
        }
        return types;
    }

    @Test
    public void courseFilesAndLessonDownloads() throws Exception {
        dao.saveCourseInfo(course(5, 2));
        // lesson 3 has no file URL, so it gets no rows and the others are still planned
        dao.saveLessonInfos(list(lesson(1, "s1.srt", 100), lesson(2, null, 200),
                new LessonInfo(3, 5, 2, 3, "L3", null, null, 0, 120, 0, 0, 0, 0, 0, 0, 0)));
        // Saved twice, yet each file appears once in the lists below, so a repeated plan does not
        // duplicate rows.
        dao.saveCourseFiles(5, dao.getCourseInfo(5));
        dao.saveCourseFiles(5, dao.getCourseInfo(5));
        assertEquals(300, dao.getCourseMediaSize(5));
        // type * 10 + lesson: cover 180, subtitle 201, audio 211 and 212
        assertEquals(List.of(180, 201, 211, 212), types(dao.getCourseLessonFiles(5, true, 0)));
        // Page 1 yields only lesson 1's audio (211); its subtitle row (201) is not included.
        assertEquals(List.of(211), types(dao.getFilesByPage(5, 1)));

        // With lesson 1 set to status 3 by updateDownloadLessonStatus(3, 5, 1), its subtitle and
        // audio drop out of the (true, 0) query, leaving the cover and lesson 2's audio.
        dao.updateDownloadLessonStatus(3, 5, 1);
        assertEquals(List.of(180, 212), types(dao.getCourseLessonFiles(5, true, 0)));
        dao.updateDownloadLessonStatus(4, 5, 2);
        assertEquals(List.of(180, 212), types(dao.getCourseLessonFiles(5, false, 2)));
        assertEquals(List.of(180), types(dao.getCourseLessonFiles(5, false, 1)));
        // Marking lesson 1's 100-byte audio downloaded makes the finished size 100 of the 300
        // total.
        dao.markFileDownloaded(dao.getFilesByPage(5, 1).get(0));
        assertEquals(100, dao.getCourseMediaFinishedSize(5));

        dao.updateDownloadLessonProgress(5, 2, 40);
        assertEquals(40, dao.getCourseInfo(5).lessonList.get(1).fileProgress);
        // markLessonsWaiting turns lesson 2's status 4 into 2 and leaves lesson 1's 3 and lesson
        // 3's 0 unchanged.
        dao.markLessonsWaiting(5);
        assertEquals(List.of(3, 2, 0), lessonValues(dao.getCourseInfo(5), false));
        dao.updateLessonFileStatus(1, 5, 2);
        // pauseDownloadingLessons turns the status 1 just given to lesson 2 into 4, while 3 and 0
        // stay.
        dao.pauseDownloadingLessons();
        assertEquals(List.of(3, 4, 0), lessonValues(dao.getCourseInfo(5), false));
    }
}
