/*
 * Holds poid as a mutable static string that stays null until assigned.
 */
package com.mob.pushsdk.impl;

/**
 * Identity of this SDK build.
 */
public class SdkInfo {

    public static String poid;
}
