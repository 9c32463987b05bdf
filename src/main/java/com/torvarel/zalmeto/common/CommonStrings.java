/*
 * Public static, non-final strings shared across the app: the app name and two action strings for
 * plan-time events.
 */
package com.torvarel.zalmeto.common;

public class CommonStrings {
	public static String APP_NAME="StudyPlan";
	public static String PLAN_TIEM_END_ACTION="com.planChange.time.end";
	public static String PLAN_TIEM_GO_ACTION="com.planChange.time.go";

}
