/*
 * Bounded first-in, first-out frame buffer: addLast appends, removeHead hands frames to a consumer
 * oldest first and returns null when empty, and removeAll empties it. An add to a full queue
 * discards older frames before appending.
 */
package com.welteren.gcd10000.core.device;

import android.util.Log;

import com.welteren.gcd10000.core.entity.VideoNode;

import java.util.ArrayList;
import java.util.List;

public class FIFOVideo {

    private List<VideoNode> nodes = new ArrayList<VideoNode>();
    /**
     * Scratch list for one overflow pass; it is emptied again before addLast returns.
     */
    private List<VideoNode> deleteNodes = new ArrayList<VideoNode>();

    public int MAXSIZE_COUNT = 60;

    public FIFOVideo(int frame) {
        super();
        this.MAXSIZE_COUNT = frame;
    }

    public int getSize() {
        return nodes.size();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    public synchronized void addLast(VideoNode node) {
        // Example with limit 3 and frame types [1,0,0]: the head goes, both 0 frames are dropped,
        // and only the new frame remains; with no type-1 frame the queue is emptied.
        if (nodes.size() >= MAXSIZE_COUNT) {
            Log.e("test_node", "buffer is over " + nodes.size());
            nodes.remove(0);
            // drop frames up to the next key frame (frame type 1)
            for (VideoNode nodeTest : nodes) {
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

    public synchronized VideoNode removeHead() {

        VideoNode node;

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
