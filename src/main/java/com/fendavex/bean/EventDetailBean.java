package com.fendavex.bean;

/**
 * An event of the list that CameraApplication keeps.
 */
public class EventDetailBean {
}
