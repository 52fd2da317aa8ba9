/*
 * CmPreLoginStatusProvider builds it by subtracting one from the SDK's operatorType, using -1 when
 * that does not parse.
 */
package com.mivaria.operate.account.onekey.api;

/**
 * What the last pre-login found: the SIM's operator, numbered 0 cmcc, 1 cucc, 2 ctcc, or -1 when
 * unknown.
 */
public class PreLoginStatus {
    public final int operator;

    public PreLoginStatus(int operator) {
        this.operator = operator;
    }
}
