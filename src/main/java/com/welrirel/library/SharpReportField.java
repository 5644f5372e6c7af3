/*
 * Keys for crash report entries, covering app and device details and the stack trace.
 */
package com.welrirel.library;

/**
 * 错误报告的字段
 */
public enum SharpReportField {
	APP_VERSION_CODE, APP_VERSION_NAME, PACKAGE_NAME, PHONE_MODEL, ANDROID_VERSION, BRAND, PRODUCT, USER_CRASH_DATE, STACK_TRACE
}
