package com.welteren.gcd10000.core.device;

/**
 * Queue of audio packets (28-byte LAN header + G.711 payload) from the LAN client callback to
 * the audio player thread: the same queue as FIFO.
 */
public class FIFOByProtocol extends FIFO {
}
