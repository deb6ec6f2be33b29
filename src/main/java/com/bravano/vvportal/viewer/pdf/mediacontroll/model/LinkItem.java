package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A link on a page, or a book/page bgm, ready for the media controller.
 */
public class LinkItem {
    public int linkId;
    public int page;
    public float posX;
    public float posY;
    public float posW;
    public float posH;
    public int showIcon;
    public int showType;
    public String showValue;
    // 2-6 link events, 8 book bgm, 9 page bgm
    public int eventType;
    public String eventValue;
    // keys KEY_MEDIA_ID, KEY_START_TIME, KEY_END_TIME, KEY_FILE_NAME, KEY_MEDIA_PWD
    public ArrayList<HashMap<String, String>> mediaList;
    public String eventFilePath;
    public String mediaPwd;
    public String subtitleUrl;
    public int fileState;
    public String eventFontColor;
    public int eventFontSize;
    public String showFilePath;
    public String showFontColor;
    public int showFontSize;
}
