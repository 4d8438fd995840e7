package com.fenvofen.sm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServiceDiscoveryStructureTest {

    @Test
    public void readsTheStbPackagesDiscoveryReplyAsTheNetClass() {
        byte[] reply = ServiceDiscoveryStructure.serialize(
                new com.fenvofen.sm.stb.ServiceDiscoveryStructure("Box", "00:11", 267, true));

        ServiceDiscoveryStructure read = ServiceDiscoveryStructure.deserialize(reply);

        assertEquals("Box", read.getModel());
        assertEquals("00:11", read.getDeviceid());
        assertEquals(267, read.getFeatures());
        assertTrue(read.isPw());
    }
}
