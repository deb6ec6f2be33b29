/*
 * Carries a series-detail lookup: a Series, or null on failure, with flag, status and extraInfo
 * stored as given.
 */
package com.bravano.vvportal.entity;

public class SeriesDetailResult {
    // null when the request failed
    public Series series;
    // both callers pass 0
    public int flag;
    public Object extraInfo;
    public int status;

    public SeriesDetailResult(Series series, int flag, Object extraInfo, int status) {
        this.series = series;
        this.flag = flag;
        this.extraInfo = extraInfo;
        this.status = status;
    }
}
