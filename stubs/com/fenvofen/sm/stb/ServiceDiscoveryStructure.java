package com.fenvofen.sm.stb;

import java.io.Serializable;

/**
 * Stand-in for the set-top box's discovery answer: the box side of
 * com.fenvofen.sm.net.ServiceDiscoveryStructure, written from how the app reads it (same fields,
 * same serialVersionUID; util/ObjectInputStream maps this package to net).
 */
public class ServiceDiscoveryStructure implements Serializable {
    private static final long serialVersionUID = 1L;

    private String model;
    private String deviceid;
    private int features;
    private boolean pw;

    public ServiceDiscoveryStructure(String model, String deviceid, int features, boolean pw) {
        this.model = model;
        this.deviceid = deviceid;
        this.features = features;
        this.pw = pw;
    }
}
