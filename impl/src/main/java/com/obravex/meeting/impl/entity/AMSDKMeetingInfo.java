/*
 * Serializable, field-only model that carries meeting connection URLs, appointment and room
 * identifiers, a token, a list of ICE server entries and a nested member record, with no behaviour
 * of its own.
 */
package com.obravex.meeting.impl.entity;

import com.obravex.meeting.impl.utils.AMSDKProguardKeep;

import java.io.Serializable;
import java.util.List;

/**
 * meeting info model.
 */
public class AMSDKMeetingInfo implements Serializable, AMSDKProguardKeep {
    public String apiBaseUrl;
    public String signallingServerUrl;
    public long appointmentId;
    public long mcuAppointmentId;
    public String token;
    public int roomid;
    public String masterUserId;
    public String masterMemberUUID;
    public String rtcZone;
    public String rtcserverWsUrl;
    public String passWord;

    public List<AMSDKIceServer> iceServers;

    public User memberInfo;

    /**
     * This is a non-static inner class, so each User keeps a hidden reference to its enclosing
     * AMSDKMeetingInfo, and serializing a User also serializes that object. displayName, empId and
     * memberUUID start as empty strings, while the phone fields start null.
     */
    public class User implements Serializable {
        public String displayName = "";
        public String empId = "";
        public long userId;
        public String memberUUID = "";
        public String cellPhone;
        public String extensionPhone;
    }

}
