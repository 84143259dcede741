/*
 * Plain serializable record of one WebRTC ICE server entry: its URL plus username and credential
 * strings.
 */
package com.obravex.meeting.impl.entity;

import com.obravex.meeting.impl.utils.AMSDKProguardKeep;

import java.io.Serializable;

/**
 * WebRTC ice server info.
 */
public class AMSDKIceServer implements Serializable, AMSDKProguardKeep {
    public String url;
    public String username;
    public String credential;
}
