/*
 * Stand-in for the game-center SDK's purchase request, written from XiaoMiSDK's calls; not the
 * SDK's code. The getters let a test read what a pay sent.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Bundle;

public class MiBuyInfo {

    private String cpOrderId;
    private String cpUserInfo;
    private int amount;
    private Bundle extraInfo;
    private String productCode;
    private int count;

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }

    /** Amount in yuan. */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getCpUserInfo() {
        return cpUserInfo;
    }

    public int getAmount() {
        return amount;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public String getProductCode() {
        return productCode;
    }

    public int getCount() {
        return count;
    }
}
