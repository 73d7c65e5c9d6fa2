/*
 * Keeps a fixed pool of nine decode threads, all started when the singleton is first built, and
 * lends them out to video streams keyed by device id followed by channel text. openStream takes an
 * idle thread from the unused list, or reuses the one already mapped to that key, and resets its
 * per-stream state and FIFO. addVideoData pushes frames into the mapped thread's FIFO, and
 * closeStream moves the thread back to the idle list. openStream must come before addVideoData for
 * a key, otherwise its data is silently dropped. The flag setters and stopDecode act on every
 * thread, whether lent out or idle.
 */
package com.welteren.gcd10000.core.global;

import com.welteren.gcd10000.core.device.P2PDev;
import com.welteren.gcd10000.core.thread.DecodeVideoThread;
import com.welteren.gcd10000.core.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecodeVideoManage
{
    /**
     * Pool size: the constructor starts exactly this many threads and none are added later, so at
     * most nine streams can be open at once; a tenth openStream leaves its key unmapped.
     */
    public static final int DECODE_MAX = 9;

    /**
     * volatile so the unlocked first check in getInstance cannot see a half-built manager.
     */
    private static volatile DecodeVideoManage manager = null;
    /**
     * Every thread ever created; the flag methods and stopDecode walk this list, so idle threads
     * are changed too.
     */
    private List<DecodeVideoThread> listDecodeVideoThread = new ArrayList<DecodeVideoThread>();
    /**
     * Idle threads: openStream takes from the front and closeStream appends to the back, so a
     * thread sits either here or in the map.
     */
    private List<DecodeVideoThread> listUnusedDecodeVideoThread = new ArrayList<DecodeVideoThread>();
    /**
     * Lent threads keyed by device id then channel text, e.g. "ABC" and "1" give "ABC1".
     */
    private Map<String, DecodeVideoThread> mapUsedDecodeVideoThread = new HashMap<String, DecodeVideoThread>();

    /**
     * Runs once, from getInstance; each thread gets its index 0..8, is started and is put in both
     * the full list and the idle list.
     */
    private DecodeVideoManage()
    {
        if(listDecodeVideoThread.isEmpty())
        {
            for(int i = 0; i < DECODE_MAX; i++)
            {
                DecodeVideoThread tmp_decodeVideoThread = new DecodeVideoThread();
                tmp_decodeVideoThread.iIndex = i;
                try
                {
                    Thread.sleep(10);
                }
                catch(InterruptedException e)
                {
                    // An interrupt during the pause is only printed; the loop still starts every
                    // thread.
                    e.printStackTrace();
                }
                tmp_decodeVideoThread.go();

                listDecodeVideoThread.add(tmp_decodeVideoThread);
                listUnusedDecodeVideoThread.add(tmp_decodeVideoThread);
            }
        }
    }

    /**
     * Double-checked locking: the outer test skips the lock once built, and the inner test stops
     * two callers both building a pool and starting eighteen threads.
     */
    public static DecodeVideoManage getInstance()
    {
        if(manager == null)
        {
            synchronized (DecodeVideoManage.class)
            {
                if(manager == null)
                {
                    manager = new DecodeVideoManage();
                }
            }
        }

        return manager;
    }

    /**
     * Empties every thread's FIFO and marks its next frame as the first; the argument is not read.
     */
    public void stopDecode(Boolean bIsStop)
    {
        for(int i = 0; i < listDecodeVideoThread.size(); i++)
        {
            //清空缓冲区
            listDecodeVideoThread.get(i).videoFifo.removeAll();
            listDecodeVideoThread.get(i).bIsFirstFrame = true;
        }
    }

    /**
     * Sets every thread's position id to -1.
     */
    synchronized public void resetPositionId()
    {
        for(int i = 0; i < listDecodeVideoThread.size(); i++)
        {
            listDecodeVideoThread.get(i).cPositionId = -1;
        }
    }

    /**
     * true sets each thread's playback-lost flag, false its live-lost flag; both reset the
     * position id and store the mode, and leave the other mode's lost flag unchanged.
     */
    synchronized public void setPlaybackFlag(Boolean bPlaybacklag)
    {
        for(int i = 0; i < listDecodeVideoThread.size(); i++)
        {
            if(bPlaybacklag)
            {
                listDecodeVideoThread.get(i).cPositionId = -1;
                listDecodeVideoThread.get(i).bIsPlaybackLostFlag = true;
            }
            else
            {
                listDecodeVideoThread.get(i).cPositionId = -1;
                listDecodeVideoThread.get(i).bIsOnLiveLostFlag = true;
            }
            listDecodeVideoThread.get(i).bIsPlaybackFlag = bPlaybacklag;
        }
    }

    synchronized public void openStream(String strDID, String iChannel, P2PDev in_P2pDev)
    {
        String tmp_strKey = new StringBuilder().append(strDID).append(iChannel).toString();
        Utils.showLog(6, "DecodeVideoManage", "openStream1 tmp_strKey=" + tmp_strKey);
        DecodeVideoThread tmp_DecodeVideoThread = mapUsedDecodeVideoThread.get(tmp_strKey);
        if(tmp_DecodeVideoThread == null)
        {
            Utils.showLog(6, "DecodeVideoManage", "openStream2 tmp_strKey=" + tmp_strKey);
            if(!listUnusedDecodeVideoThread.isEmpty())
            {
                Utils.showLog(6, "DecodeVideoManage", "openStream3 tmp_strKey=" + tmp_strKey);
                // Takes the idle thread that has waited longest.
                tmp_DecodeVideoThread = listUnusedDecodeVideoThread.remove(0);
                tmp_DecodeVideoThread.iNoIFrame = 0;
                tmp_DecodeVideoThread.strDID = strDID;
                tmp_DecodeVideoThread.p2pDev = in_P2pDev;
                // Frames left from the thread's previous stream are discarded so they are not
                // decoded for this one.
                tmp_DecodeVideoThread.videoFifo.removeAll();
                tmp_DecodeVideoThread.bIsFirstFrame = true;
                mapUsedDecodeVideoThread.put(tmp_strKey, tmp_DecodeVideoThread);

                Utils.showLog(6, "DecodeVideoManage", "openStream6 tmp_strKey=" + tmp_strKey + ",mapUsedDecodeVideoThread=" + mapUsedDecodeVideoThread);
            }
        }
        else
        {
            Utils.showLog(6, "DecodeVideoManage", "openStream4 tmp_strKey=" + tmp_strKey + ",mapUsedDecodeVideoThread=" + mapUsedDecodeVideoThread);

            tmp_DecodeVideoThread.iNoIFrame = 0;
            tmp_DecodeVideoThread.strDID = strDID;
            tmp_DecodeVideoThread.p2pDev = in_P2pDev;
            tmp_DecodeVideoThread.videoFifo.removeAll();
            tmp_DecodeVideoThread.bIsFirstFrame = true;
        }
        Utils.showLog(6, "DecodeVideoManage", "openStream5 tmp_strKey=" + tmp_strKey);
    }

    /**
     * Unknown keys are ignored, so a second close finds nothing and cannot put the thread in the
     * idle list twice; the FIFO and device are not cleared here but on the next openStream.
     */
    synchronized public void closeStream(String strDID, String iChannel)
    {
        String tmp_strKey = new StringBuilder().append(strDID).append(iChannel).toString();
        Utils.showLog(6, "DecodeVideoManage", "closeStream1 tmp_strKey=" + tmp_strKey);
        DecodeVideoThread tmp_DecodeVideoThread = mapUsedDecodeVideoThread.get(tmp_strKey);
        if(tmp_DecodeVideoThread != null)
        {
            Utils.showLog(6, "DecodeVideoManage", "closeStream2 tmp_strKey=" + tmp_strKey);
            tmp_DecodeVideoThread.strDID = strDID;

            listUnusedDecodeVideoThread.add(tmp_DecodeVideoThread);
            mapUsedDecodeVideoThread.remove(tmp_strKey);
        }

        Utils.showLog(6, "DecodeVideoManage", "closeStream3 tmp_strKey=" + tmp_strKey);
    }

    /**
     * The int channel is appended as decimal text, so it only matches a stream opened with the
     * same text, e.g. 2 gives "ABC2"; synchronized so the lookup cannot overlap openStream or
     * closeStream.
     */
    synchronized public void addVideoData(String strDID, int iChannel, byte[] pData, int iDataLength)
    {
        String tmp_strKey = new StringBuilder().append(strDID).append(iChannel).toString();
        Utils.showLog(6, "DecodeVideoManage", "addVideoData1 tmp_strKey=" + tmp_strKey);
        DecodeVideoThread tmp_DecodeVideoThread = mapUsedDecodeVideoThread.get(tmp_strKey);
        if(tmp_DecodeVideoThread != null)
        {
            Utils.showLog(6, "DecodeVideoManage", "addVideoData2 tmp_strKey=" + tmp_strKey);
            // Queues the buffer with its length and channel.
            tmp_DecodeVideoThread.videoFifo.addLast(pData, iDataLength, iChannel);
        }

        Utils.showLog(6, "DecodeVideoManage", "addVideoData3 tmp_strKey=" + tmp_strKey);
    }
}
