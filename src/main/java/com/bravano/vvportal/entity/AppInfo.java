/*
 * Holds the company and app identity that MyApplication.setAppAndCompanyInfo passes in. Its six
 * arguments are copied in the same order into public fields, and the same values appear as
 * client_setting columns.
 */
package com.bravano.vvportal.entity;

public class AppInfo {
    public int companyId;
    public String companyIdentifier;
    public String appIdentifier;
    public String coinName;
    public String speedUrl;
    public String shareUrl;

    public AppInfo(int companyId, String companyIdentifier, String appIdentifier, String coinName,
                   String speedUrl, String shareUrl) {
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.appIdentifier = appIdentifier;
        this.coinName = coinName;
        this.speedUrl = speedUrl;
        this.shareUrl = shareUrl;
    }
}
