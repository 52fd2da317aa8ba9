/*
 * Each platform endpoint is BASE_URL plus its path, so changing BASE_URL moves every endpoint
 * together.
 */
package com.mivaria.operate.provider;

/**
 * The platform's API addresses.
 */
public class ApiProvider {
    public static final String BASE_URL = "https://sdk.api-host.example/";

    /**
     * Fetched by OperateProvider.init and parsed as ConfigModel.
     */
    public static String configApi() {
        return BASE_URL + "sdk-config";
    }

    public static String loginDialogApi() {
        return BASE_URL + "login-dialog";
    }

    public static String trackApi() {
        return BASE_URL + "report-track";
    }

    public static String bubbleApi() {
        return BASE_URL + "benefits-bubble";
    }

    public static String userCenterApi() {
        return BASE_URL + "user-center";
    }

    /**
     * The endpoint PeriodicPoll asks once a minute.
     */
    public static String pollApi() {
        return BASE_URL + "user-poll";
    }

    public static String inquiryApi() {
        return BASE_URL + "trade-inquiry";
    }

    public static String captchaApi() {
        return BASE_URL + "trade-captcha";
    }
}
