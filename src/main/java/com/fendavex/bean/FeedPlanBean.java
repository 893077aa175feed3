package com.fendavex.bean;

/**
 * Feeding plan of a feeder; passed through ICamera.setFeedPlan only.
 */
public class FeedPlanBean {
}
