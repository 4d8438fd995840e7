/*
 * Holds one discovery reply: model, device id, a feature bitmask and whether a password is needed.
 * It also has serialization helpers that turn an object into bytes and bytes back into this type.
 */
package com.fenvofen.sm.net;

import com.fenvofen.sm.util.ObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ServiceDiscoveryStructure implements Serializable {
    private static final long serialVersionUID = 1L;

    private String model;
    private String deviceid;
    private int features;
    private boolean pw;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public int getFeatures() {
        return features;
    }

    /**
     * Feature bit flags, each a distinct power of two, so a set of features is their OR. Video
     * with Photo gives 3, and a feature is present when features AND its flag is non-zero.
     */
    public class FEATURE_LIST {
        public final static int Video = 1;
        public final static int Photo = 2;
        public final static int VideoFairPlay = 4;
        public final static int VideoVolumeControl = 8;
        public final static int VideoHTTPLiveStreams = 16;
        public final static int Slideshow = 32;
        public final static int Screen = 64;
        public final static int ScreenRotate = 128;
        public final static int Audio = 256;
        public final static int AudioRedundant = 512;
        public final static int FPSAPv2pt5_AES_GCM = 1024;
        public final static int PhotoCaching = 2048;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public boolean isPw() {
        return pw;
    }

    public void setPw(boolean pw) {
        this.pw = pw;
    }

    /**
     * Uses standard Java object serialization; any exception is printed and the result is null
     * instead.
     */
    public static byte[] serialize(Object obj) {
        byte[] bs = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(obj);
            os.flush();
            os.close();
            out.close();
            bs = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bs;
    }

    /**
     * Any exception, including a failed cast to this type, yields null, which the receive loop
     * uses to skip a reply.
     */
    public static ServiceDiscoveryStructure deserialize(byte[] data) {
        ByteArrayInputStream in;
        ServiceDiscoveryStructure structure = null;
        try {
            in = new ByteArrayInputStream(data);
            ObjectInputStream is = new ObjectInputStream(in);
            is.close();
            in.close();
            structure = (ServiceDiscoveryStructure) is.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return structure;
    }

    @Override
    public String toString() {
        return "model = " + model + ", deviceid = " + deviceid + ",features = " + features + ",pw = " + pw;
    }

}
