package com.torbetro.paddock;

import java.io.IOException;

/** A Kayo call that the service refused, with its HTTP status and Kayo's error code. */
final class KayoServiceException extends IOException {
    final int httpStatus;
    private final String code;

    KayoServiceException(int httpStatus, String code) {
        super(message(httpStatus, code));
        this.httpStatus = httpStatus;
        this.code = code;
    }

    /** Kayo refused a play because the account already has its maximum of streams open. */
    boolean streamLimit() { return code.equals("StreamLimit"); }

    /** The lock being closed or renewed no longer exists on Kayo's side. */
    boolean missingLock() { return code.equals("LockNotFound"); }

    private static String message(int status, String code) {
        switch (code) {
            case "StreamLimit": return "Kayo reports too many streams playing on this account. Stop watching on another device, then retry.";
            case "SignInExpired": return "Kayo sign-in has expired. Connect your Kayo account again in Settings.";
            case "DeviceCodeExpired": return "Kayo sign-in link has expired. Start sign-in again.";
            default: return "Kayo request failed (HTTP " + status + (code.isEmpty() ? "" : " · " + code) + ").";
        }
    }
}
