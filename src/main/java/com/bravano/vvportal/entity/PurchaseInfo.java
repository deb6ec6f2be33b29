/*
 * Filled by CatalogCache.getPurchaseInfo; the default 0s mean no valid buy record.
 */
package com.bravano.vvportal.entity;

public class PurchaseInfo {
    public int payedStatus;
    public int payedCount;
}
