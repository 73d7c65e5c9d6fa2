/*
 * Serializable value describing a device's channel group: the did, a list of channel numbers, a
 * size, a name, a location and a mask flag. Equality and hashing depend only on did, so two
 * instances with the same did but different channels count as equal in sets and map keys.
 */
package com.welteren.c365.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChannelVO implements Serializable {


    public List<Integer> channels = new ArrayList<>();

    public int location;

    public String did;

    public int size;

    public boolean isMask = false;

    public String name;

    public ChannelVO(String did, List<Integer> channels, int size, String name) {
        this.did = did;
        this.channels = channels;
        this.size = size;
        this.name = name;
    }

    public ChannelVO() {
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            ChannelVO ch = (ChannelVO) o;
            if (ch.did != null && did.equals(ch.did)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return did == null ? 0 : did.hashCode();
    }
}
