/*
 * Keeps the service addresses as public static non-final strings, so any code can reassign them,
 * and every later read from any class sees the new value.
 */
package com.telvonix.sdk.define;

/**
 * SDK 服务地址。默认值只是占位（保留域名 .invalid），运行时由外部存储上的
 * tpfSdk_Env.cfg 覆盖（TPFUtil.initEnvironmentConfig -> updateHost）。
 */
public class TPFUrl {

    /** 单条数据上报地址（dataReportUrl） */
    public static String DATA_REPORT = "https://report.tpf.invalid/report";

    /** 批量数据上报地址（dataBatchReportUrl） */
    public static String DATA_BATCH_REPORT = "https://report.tpf.invalid/batchReport";

    /**
     * Nested static class whose fields are read as TPFUrl.Host fields and can be reassigned the
     * same way as the report addresses.
     */
    public static class Host {
        /** 支付服务（payHost） */
        public static String TPF_PAY = "https://pay.tpf.invalid";

        /** 支付查询服务（payPdjsHost） */
        public static String TPF_PAY_PDJS = "https://paypdjs.tpf.invalid";

        /** 渠道登录认证服务（loginHost） */
        public static String TPF_LOGIN_AUTH = "https://auth.tpf.invalid";

        /** 官方账号服务（loginOfficialHost） */
        public static String TPF_LOGIN = "https://login.tpf.invalid";

        /** 代理服务地址（tpfProxyUrl） */
        public static String TPF_PROXY = "https://proxy.tpf.invalid/proxy";
    }
}
