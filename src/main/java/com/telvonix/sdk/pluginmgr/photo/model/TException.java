/*
 * Checked exception built from a TExceptionType, whose string value becomes both the standard
 * message and detailMessage.
 */
package com.telvonix.sdk.pluginmgr.photo.model;

public class TException extends Exception {

    private String detailMessage;

    public TException(TExceptionType exceptionType) {
        super(exceptionType.getStringValue());

        detailMessage = exceptionType.getStringValue();
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
