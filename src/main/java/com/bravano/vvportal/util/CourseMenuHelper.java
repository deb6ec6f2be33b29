package com.bravano.vvportal.util;

import com.bravano.vvportal.viewer.course.model.CourseMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

public final class CourseMenuHelper {
    private CourseMenuHelper() {
    }

    /**
     * Puts the menu in tree order: each folder (node type 1) is followed by its children, depth
     * first; siblings go by nodeOrder. Items whose parent is not a folder of this list are roots.
     */
    public static void arrangeMenu(ArrayList<CourseMenuItem> menuList) {
        ArrayList<CourseMenuItem> items = new ArrayList<>(menuList);
        Collections.sort(items, (a, b) -> Integer.compare(a.nodeOrder, b.nodeOrder));
        HashSet<Integer> folderIds = new HashSet<>();
        for (CourseMenuItem item : items) {
            if (item.nodeType == 1) {
                folderIds.add(item.nodeId);
            }
        }
        Set<CourseMenuItem> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        menuList.clear();
        for (CourseMenuItem item : items) {
            if (!folderIds.contains(item.parentNodeId)) {
                addWithChildren(item, items, placed, menuList);
            }
        }
        // Items in a parent cycle are reached from no root; they keep their order at the end.
        for (CourseMenuItem item : items) {
            if (!placed.contains(item)) {
                addWithChildren(item, items, placed, menuList);
            }
        }
    }

    private static void addWithChildren(CourseMenuItem node, ArrayList<CourseMenuItem> items,
                                        Set<CourseMenuItem> placed, ArrayList<CourseMenuItem> out) {
        if (!placed.add(node)) {
            return;
        }
        out.add(node);
        if (node.nodeType == 1) {
            for (CourseMenuItem child : items) {
                if (child.parentNodeId == node.nodeId) {
                    addWithChildren(child, items, placed, out);
                }
            }
        }
    }
}
