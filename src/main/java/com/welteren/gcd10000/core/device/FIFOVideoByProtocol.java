/*
 * Buffers VideoNodeByProtocol frames in arrival order up to MAXSIZE_COUNT. On an add to a full
 * queue, the oldest frame and every frame before the next type-1 frame are removed, then the new
 * frame is appended.
 */
package com.welteren.gcd10000.core.device;

import android.util.Log;

import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Same bounded frame queue as FIFOVideo, for VideoNodeByProtocol. Here addLast,
 * isEmpty, removeHead and removeAll are synchronized.
 */
public class FIFOVideoByProtocol {

    private List<VideoNodeByProtocol> nodes = new ArrayList<VideoNodeByProtocol>();
    /**
     * Reused on each overflow and cleared afterwards, so it holds nothing between calls.
     */
    private List<VideoNodeByProtocol> deleteNodes = new ArrayList<VideoNodeByProtocol>();

    /**
     * Always replaced by the constructor argument; being public, the limit can be changed after
     * construction.
     */
    public int MAXSIZE_COUNT = 60;

    public FIFOVideoByProtocol(int frame) {
        super();
        this.MAXSIZE_COUNT = frame;
    }

    public int getSize() {
        return nodes.size();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    public synchronized void addLast(VideoNodeByProtocol node) {
        if (nodes.size() >= MAXSIZE_COUNT) {
            Log.e("test_node", "buffer is over " + nodes.size());
            // Dropping the head first means a type-1 frame at the head is discarded too, so the
            // scan starts from the second frame.
            nodes.remove(0);
            // drop frames up to the next key frame (frame type 1)
            for (VideoNodeByProtocol nodeTest : nodes) {
                if (nodeTest.getM_header().getFrametype() == 1)
                    break;
                deleteNodes.add(nodeTest);
            }
            nodes.removeAll(deleteNodes);
            deleteNodes.clear();
            nodes.add(node);
        } else {
            nodes.add(node);
        }
    }

    /**
     * Returns null on an empty queue instead of throwing.
     */
    public synchronized VideoNodeByProtocol removeHead() {

        VideoNodeByProtocol node;

        if (nodes.isEmpty()) {
            node = null;
        } else {
            node = nodes.get(0);
            nodes.remove(node);
        }

        return node;
    }

    public synchronized void removeAll() {

        if (!nodes.isEmpty()) {
            nodes.clear();
        }
    }
}
