/*
 * Plain data holder of three strings, all null until filled.
 */
package com.syrenex.app.data.model;

/**
 * The page's natCheckTaskState data: a task id, the APK url and the package it installs.
 */
public class tagTaskInfo {
    public String id;
    public String url;
    public String pkg;
}
