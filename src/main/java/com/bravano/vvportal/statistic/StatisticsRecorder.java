package com.bravano.vvportal.statistic;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends usage events, one tab-separated line each, to files/statistics.log.
 */
public final class StatisticsRecorder {
    private StatisticsRecorder() {
    }

    // type: 1 book, 2 series
    public static void recordAddShelf(int itemId, int companyId, int type) {
        File file = new File(MyApplication.instance.getFilesDir(), "statistics.log");
        try (Writer writer = new FileWriter(file, true)) {
            writer.write("add_shelf\t" + itemId + "\t" + companyId + "\t" + type + "\t" + System.currentTimeMillis() + "\n");
        } catch (IOException e) {
            // The shelf row is already saved; a lost statistics line must not undo that.
            ErrorLogger.log(e);
        }
    }
}
