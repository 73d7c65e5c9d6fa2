/*
 * Draws a horizontal timeline ruler centred on middleTime, where the view's width spans 14400
 * seconds (four hours). It draws hour ticks with labels, plus blue blocks for RemoteFile
 * intervals. Callers push the centre time, the playable range from sTime to eTime, and the file
 * list through setMiddleTime, which triggers a redraw. Dragging shifts middleTime by the time the
 * dragged pixels represent. OnTimeSeeklistener then receives the centre time, but only while it
 * lies in the playable range.
 */
package com.welteren.c365.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.c365.R;
import com.welteren.c365.model.EntityConversionTime;
import com.welteren.c365.model.RemoteFile;
import com.welteren.c365.util.TimeUtils;

import java.util.List;

public class RuleView extends View {

    private static final int NUM = 4;
    private static final String COLOR_PLAY_RECT = "#03A9F4";

    /**
     * Playable range in epoch milliseconds. A 0 in either one stops the file blocks from being
     * drawn and the listener from being called.
     */
    private long sTime = 0L;
    private long eTime = 0L;
    private float startX;// 横坐标
    private float endX;
    /**
     * Public so callers can preset the width; initData reads getWidth() only while this is still
     * 0.
     */
    public int mViewWidth;
    public int mViewHeight;

    private Canvas mCanvas;
    private Paint mPaint;
    private Paint m_clearPaint;
    private List<RemoteFile> remoteFileList;
    private RectF rectF = new RectF();
    private RectF StartAndEndRectF = new RectF();

    private int m_middleLineResource;
    private int m_RuleDegResource;

    private double millsWidthPrecent;// 1秒是多少像素的比例
    private double timePrecent;// 1个像素是多少秒的比例
    /**
     * Held as a FORMAT_TIME string, so every time calculation reparses it and drops milliseconds.
     */
    private String middleTime = TimeUtils.long2String(System.currentTimeMillis());// 中间显示的时间

    private boolean isTouching = false;
    private OnTimeSeeklistener onTimeSeeklistener;

    public RuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_clearPaint = new Paint();
        m_clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));

        m_middleLineResource = getResources().getColor(R.color.window_frame_selected_color);
        m_RuleDegResource = getResources().getColor(R.color.black);
    }

    private void clearView(Canvas canvas) {
        canvas.drawPaint(m_clearPaint);
    }

    /**
     * The body runs once, guarded by mPaint being null, so the size and both ratios are fixed at
     * the first onDraw and are not recomputed after a resize. With width 1440, millsWidthPrecent
     * is 0.1 pixels per second and timePrecent is 10 seconds per pixel.
     */
    private void initData() {
        if (null == mPaint) {
            mPaint = new Paint();
            mViewHeight = getHeight();
            if (mViewWidth == 0) {
                mViewWidth = getWidth();
            }
            millsWidthPrecent = (double) mViewWidth / 14400;
            timePrecent = (double) 14400 / mViewWidth;
        }
    }

    private void drawView(Canvas canvas) {
        mCanvas = canvas;
        drawMiddleLine();
        drawRuleDeg();
    }

    /**
     * atime must be in FORMAT_TIME. startT, endT and each RemoteFile's times are epoch
     * milliseconds compared against it.
     */
    public void setMiddleTime(String atime, long startT, long endT, List<RemoteFile> remoteFiles) {
        this.middleTime = atime;
        sTime = startT;
        eTime = endT;
        remoteFileList = remoteFiles;
        invalidate();
    }

    public long getMiddleTimeByLong() {
        return TimeUtils.string2long(middleTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clearView(canvas);
        // initData must run before drawView, because drawing reads mPaint and the ratios it sets
        // up.
        initData();
        drawView(canvas);
        super.onDraw(canvas);
    }

    private void drawRuleDeg() {
        mPaint.setColor(m_RuleDegResource);
        mPaint.setTextSize(mViewHeight / 8);
        EntityConversionTime ect = TimeUtils.getCurrentTimeEntity(middleTime);
        // Seconds until the next hour and since the current one. At minute 20, second 30, dis is
        // 39*60+30 = 2370 and leftDis is 1230, so at 0.1 px/s the current hour tick sits 123
        // pixels left of centre.
        int dis = (60 - ect.getMinute() - 1) * 60 + (60 - ect.getSecond());
        int leftDis = ect.getMinute() * 60 + ect.getSecond();

        // The hour offsets -1 to +2 below can fall outside 0 to 23; drawLineText wraps them.
        int currentHour = ect.getHourOfDay();

        // 上一个整点
        drawLineText((float) (mViewWidth / 2 - (leftDis + 3600) * millsWidthPrecent), currentHour - 1);
        // 当前小时的整点
        drawLineText((float) (mViewWidth / 2 - leftDis * millsWidthPrecent), currentHour);
        // 下一个整点
        drawLineText((float) (mViewWidth / 2 + dis * millsWidthPrecent), currentHour + 1);
        // 再下一个整点
        drawLineText((float) (mViewWidth / 2 + (dis + 3600) * millsWidthPrecent), currentHour + 2);
        // 轴线
        mCanvas.drawLine(0, mViewHeight * 2 / 3, mViewWidth, mViewHeight * 2 / 3, mPaint);

        if (sTime == 0 || eTime == 0) {
            return;
        }
        // Window edges in milliseconds: half the width in pixels times seconds per pixel. At width
        // 1440 that is 7200 seconds on either side of the centre.
        long leftPoint = (long) (TimeUtils.string2long(middleTime) - ((mViewWidth / 2) * timePrecent * 1000));
        long rightPoint = (long) (TimeUtils.string2long(middleTime) + ((mViewWidth / 2) * timePrecent * 1000));

        if (remoteFileList == null || remoteFileList.size() <= 0) {
            return;
        }

        // Each file is drawn on its own; clipping to the window happens in drawByStartAndEnd.
        for (RemoteFile rInfo : remoteFileList) {

            long startTime = rInfo.getStartT();
            long endTime = rInfo.getEndT();

            drawByStartAndEnd(leftPoint, rightPoint, startTime, endTime);
        }

    }

    private void drawByStartAndEnd(long leftPoint, long rightPoint, long startTime, long endTime) {

        // First case: the block starts before the left edge and ends at or after it, so it is
        // clipped to x = 0. Second case: it starts inside the window. Blocks starting at or after
        // the right edge are skipped. Offsets are divided by 1000 in long arithmetic, so positions
        // snap to whole seconds.
        if (startTime >= leftPoint - (endTime - startTime) && startTime < leftPoint && endTime >= leftPoint) {
            mPaint.setColor(Color.parseColor(COLOR_PLAY_RECT));
            StartAndEndRectF.left = 0;
            StartAndEndRectF.top = mViewHeight * 2 / 3;
            StartAndEndRectF.right = (float) (((endTime - leftPoint) / 1000) * millsWidthPrecent);
            StartAndEndRectF.bottom = mViewHeight;
            mCanvas.drawRect(StartAndEndRectF, mPaint);
        } else if (startTime >= leftPoint && startTime < rightPoint) {
            mPaint.setColor(Color.parseColor(COLOR_PLAY_RECT));
            StartAndEndRectF.left = (float) (((startTime - leftPoint) / 1000) * millsWidthPrecent);
            StartAndEndRectF.top = mViewHeight * 2 / 3;
            StartAndEndRectF.right = (float) (((endTime - leftPoint) / 1000) * millsWidthPrecent);
            StartAndEndRectF.bottom = mViewHeight;
            mCanvas.drawRect(StartAndEndRectF, mPaint);
        }

    }

    /**
     * Places the label centred on x, in the band from one third to one half of the height, and a
     * 10-pixel tick just above the axis at two thirds.
     */
    private void drawLineText(float left, int hour) {
        rectF.left = left - 20;
        rectF.top = mViewHeight / 3;
        rectF.right = left + 20;
        rectF.bottom = mViewHeight / 2;

        // 24 and 25 wrap to 0 and 1, and -1 becomes 23. Hours below 10 get a leading zero, as in
        // 09:00.
        if (hour > 23) {
            hour = hour - 24;
        }
        if (hour == -1) {
            hour = 23;
        }

        if (hour > 9) {
            drawCenterView(rectF, mCanvas, mPaint, hour + ":00");
        } else {
            drawCenterView(rectF, mCanvas, mPaint, "0" + hour + ":00");
        }

        mCanvas.drawLine(left, mViewHeight * 2 / 3 - 10, left, mViewHeight * 2 / 3, mPaint);
    }

    private void drawMiddleLine() {
        mPaint.setColor(m_middleLineResource);
        mPaint.setStrokeWidth(2);
        // Vertical marker at the horizontal centre, inset 4 pixels top and bottom, showing where
        // middleTime falls.
        mCanvas.drawLine(mViewWidth / 2, 4, mViewWidth / 2, mViewHeight - 4, mPaint);
    }

    /**
     * @param targetRect 矩形
     * @param canvas     画布对象
     * @param paint      画笔
     * @param tvString   需要显示的文本
     */
    private void drawCenterView(RectF targetRect, Canvas canvas, Paint paint, String tvString) {
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // fontMetrics.top is negative and bottom positive, so this baseline centres the text's
        // full height within the rectangle's vertical span.
        int baseline = (int) (targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        canvas.drawText(tvString, targetRect.centerX(), baseline, paint);
    }

    /**
     * 画中间的字符串
     *
     * @param tvString 需要显示的文本
     */
    private void drawTextTopMiddle(String tvString) {
        // Besides drawing, it replaces middleTime, so the text must be in FORMAT_TIME for later
        // parsing.
        middleTime = tvString;
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mViewHeight / 6);
        RectF rectF = new RectF(0, 0, mViewWidth, mViewHeight / 3);
        drawCenterView(rectF, mCanvas, mPaint, tvString);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is compared without masking, so secondary-pointer events match no case.
        // Returning true keeps the rest of the gesture coming to this view.
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                startX = event.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                break;
            case MotionEvent.ACTION_UP:
                startX = 0;
                endX = 0;
                if (sTime != 0 && eTime != 0) {
                    // On release, the final centre time is reported with isSeek false, but only
                    // when it lies in [sTime, eTime).
                    long upTime = TimeUtils.string2long(middleTime);
                    if (onTimeSeeklistener != null && upTime >= sTime && upTime < eTime) {
                        onTimeSeeklistener.updatePlay(upTime, false);
                    }
                }
                isTouching = false;
                break;
            case MotionEvent.ACTION_MOVE:

                endX = event.getX();
                float disXY = startX - endX;// 滑动的距离
                // Dragging left gives a positive distance and moves the time forward: at 10 s/px,
                // a 3-pixel drag adds 30 seconds. startX is then reset to the current x, so each
                // move applies only its own step.
                if (disXY != 0) {
                    long time = (long) (TimeUtils.string2long(middleTime) + (timePrecent * disXY * 1000));
                    middleTime = TimeUtils.long2String(time);
                }
                invalidate();
                startX = event.getX();

                // Without a playable range the ruler still scrolls but reports nothing.
                if (sTime == 0 || eTime == 0) {
                    break;
                }
                long currentTime = TimeUtils.string2long(middleTime);
                if (onTimeSeeklistener != null && currentTime >= sTime && currentTime < eTime) {
                    onTimeSeeklistener.updatePlay(currentTime, true);
                }

                break;
        }
        return true;
    }

    public void setOnTimeSeeklistener(OnTimeSeeklistener onTimeSeeklistener) {
        this.onTimeSeeklistener = onTimeSeeklistener;
    }

    /**
     * time is epoch milliseconds at the centre line. isSeek is true for updates during a drag and
     * false for the one sent on release.
     */
    public interface OnTimeSeeklistener {
        void updatePlay(long time, boolean isSeek);
    }

    /**
     * This is true between ACTION_DOWN and ACTION_UP or ACTION_CANCEL.
     */
    public boolean getIsTouching() {
        return isTouching;
    }
}
