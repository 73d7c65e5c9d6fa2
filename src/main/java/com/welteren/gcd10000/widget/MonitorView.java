/*
 * Builds paged grids of video cells, with 4, 9 or 16 cells per page, inside a LinearLayout the
 * caller supplies. Later it shows, hides, highlights and resizes those cells. It never keeps
 * references to the views: it finds each one again with activity.findViewById, using an id base
 * plus a slot or page index. A create method must therefore run first. The show, hide, mark and
 * full-screen methods of each grid size only find the views built by the create method of the same
 * size. Each cell is a RelativeLayout that stacks a Monitor surface, a progress bar, an add image,
 * a title band, a record mark and a reconnect overlay, and clicking the overlay broadcasts the
 * cell's slot index.
 */
package com.welteren.gcd10000.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.NetConnUtil;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.device.custom.Monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the host activity, the shorter screen side and per-instance layout params. All grids built
 * by one instance share these params, so one instance should build and later drive its own grid.
 */
public class MonitorView {
    /**
     * These statics read resources through MyApplication.app when the class is first loaded, so
     * the application object must already be set by then. m_size is the side of the reconnect icon
     * in four-cell pages; the smaller grids use halves and quarters of it.
     */
    private static final int m_size = (int) MyApplication.app.getResources().getDimension(R.dimen.default_48_dip);
    private static final float m_textSize = MyApplication.app.getResources().getDimension(R.dimen.default_5_sp);
    private static final float m_smallTextSize = MyApplication.app.getResources().getDimension(R.dimen.default_3_sp);
    private static final float m_minTextSize = MyApplication.app.getResources().getDimension(R.dimen.default_2_sp);
    /**
     * The drawables and LayoutParams below are single shared instances. Every cell that uses one
     * holds the same object, so changing one of them at runtime changes every cell at once.
     */
    private static final Drawable m_frameDrawable = MyApplication.app.getResources().getDrawable(R.drawable.video_frame_bg);
    private static final Drawable m_whiteDrawable = MyApplication.app.getResources().getDrawable(R.drawable.video_frame_white_bg);
    private static final Drawable m_addDrawable = MyApplication.app.getResources().getDrawable(R.drawable.add_dev_bg_selector);
    private static final Drawable m_textDrawable = MyApplication.app.getResources().getDrawable(R.drawable.video_frame_information_bg);
    private static final Drawable m_recordDrawable = MyApplication.app.getResources().getDrawable(R.drawable.liveview_recording_sel_record);
    private static final Drawable m_refreshDrawable = MyApplication.app.getResources().getDrawable(R.drawable.refresh_liveview);
    /**
     * Used by every Monitor, so each video surface fills its whole cell inside the cell's 1 px
     * padding.
     */
    private static final RelativeLayout.LayoutParams m_RelativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    /**
     * The weight is 1 and the size is MATCH_PARENT. Rows in a vertical page therefore split its
     * height equally, and cells in a horizontal row split its width equally. Hiding siblings with
     * GONE lets the remaining ones take the freed space.
     */
    private static final LinearLayout.LayoutParams m_LinearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    private static final int m_textColor = MyApplication.app.getResources().getColor(R.color.white);
    private static final String m_refreshText = MyApplication.app.getString(R.string.offline);
    /**
     * Icon sizes for the reconnect overlay: full size for four-cell pages, half for nine-cell
     * pages, quarter for sixteen. For example, m_size = 144 px gives 144, 72 and 36 px squares.
     */
    private static final LinearLayout.LayoutParams m_bigRefreshParams = new LinearLayout.LayoutParams(m_size, m_size);
    private static final LinearLayout.LayoutParams m_smallRefreshParams = new LinearLayout.LayoutParams(m_size / 2, m_size / 2);
    private static final LinearLayout.LayoutParams m_minRefreshParams = new LinearLayout.LayoutParams(m_size / 4, m_size / 4);
    private static final LinearLayout.LayoutParams m_refreshTextParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Padding of one dip around each cell, so the cell's background drawable shows as a thin frame
     * around the video.
     */
    private static final int m_padding = PublicFunction.dip2px(MyApplication.app, 1);

    /**
     * These are built in the constructor from activity resources. Every progress bar, add image,
     * title band and record mark that this instance creates shares them.
     */
    private RelativeLayout.LayoutParams m_progressParams;
    private RelativeLayout.LayoutParams m_headerViewParams;
    private RelativeLayout.LayoutParams m_textParams;
    private RelativeLayout.LayoutParams m_rerordParams;

    /**
     * Checks the current connection type when a reconnect overlay is clicked.
     */
    private NetConnUtil netConn = null;
    private Activity activity;
    /**
     * The shorter side of the display in pixels. Page height is derived from it, so a grid keeps
     * the same height in portrait and landscape.
     */
    private int width;

    // View ids are built as base id + location (or page index for the row containers)
    public static final int MAIN_ID = 11000;
    /**
     * The row ids sit only 100 apart, so page indices must stay below 100 to keep the row ids of
     * different kinds apart. Cell ids sit 1000 apart, so slot locations must stay below 1000.
     */
    public static final int FORMAT_UP_ID = 12000;
    public static final int FORMAT_DOWN_ID = 12100;
    public static final int FORMAT_CENTER_ID = 12200;
    public static final int FORMAT_LAST_ID = 12300;
    public static final int MONITOR_RL_ID = 13000;
    public static final int MONITOR_ID = 14000;
    public static final int HEADER_ID = 15000;
    public static final int IMAGE_ID = 18000;
    public static final int PROGRESSBAR_ID = 16000;
    public static final int TEXT_ID = 17000;
    public static final int REFRESH_ID = 19000;
    public static final int REFRESH_IV_ID = 20000;
    public static final int REFRESH_TV_ID = 21000;

    /**
     * Broadcast action sent by setRefreshReconnect. Receivers read the slot index from the
     * "position" extra.
     */
    public static final String RECONNECT_DEVICE_SUCCESS = "MonitorView_RECORD_DEVICE_SUCCESS";

    /**
     * Needs a fully attached Activity, because it reads the window's display metrics right away.
     */
    public MonitorView(Activity activity) {
        this.activity = activity;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Takes the smaller of the two display sides. For example, 1080x1920 gives 1080 whichever
        // way the device is held.
        if (dm.heightPixels > dm.widthPixels) {
            this.width = dm.widthPixels;
        } else {
            this.width = dm.heightPixels;
        }
        netConn = new NetConnUtil(activity);

        // Progress bar and add image are both centred in the cell, above the video surface.
        int m_progressSize = (int) activity.getResources().getDimension(R.dimen.progress_width_height);
        m_progressParams = new RelativeLayout.LayoutParams(m_progressSize, m_progressSize);
        m_progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        m_headerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        m_headerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Title band spans the cell's full width along its bottom edge, with a fixed height from
        // resources.
        int m_Size = (int) activity.getResources().getDimension(R.dimen.device_tv_height);
        m_textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, m_Size);
        m_textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        m_textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The record mark sits in the bottom-right corner, over the title band, because the mark
        // is added to the cell after the band.
        int m_recordWidth = (int) activity.getResources().getDimension(R.dimen.device_iv_width);
        int m_recordHeigth = (int) activity.getResources().getDimension(R.dimen.device_iv_heigth);
        m_rerordParams = new RelativeLayout.LayoutParams(m_recordWidth, m_recordHeigth);
        m_rerordParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        m_rerordParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Builds channelTotal / 4 pages of two rows with two cells each, and appends every page to ll.
     * It returns the Monitors in slot order, so list index equals slot location. Slots beyond
     * vos.size() get a null DID and channel 0.
     */
    @SuppressLint("NewApi")
    public List<Monitor> createFourMonitor(LinearLayout ll, List<MonitorInfo> vos, int locationCurSelect,
                                           int channelTotal) {
        int size = vos.size();
        List<Monitor> list = new ArrayList<Monitor>();
        // Integer division drops any remainder: channelTotal 10 yields 2 pages and slots 0 to 7,
        // and the last two channels get no cell.
        int count = channelTotal / 4;
        for (int i = 0; i < count; i++) {
            int visible;
            if (i == locationCurSelect) {
                visible = View.VISIBLE;
            } else {
                visible = View.GONE;
            }
            // Page, rows and cells all take the same visibility, so only the page whose index
            // equals locationCurSelect starts shown.
            LinearLayout addMainLL = addMainLL(i, visible);
            LinearLayout up = addFormatLL(i, FORMAT_UP_ID, visible);
            LinearLayout down = addFormatLL(i, FORMAT_DOWN_ID, visible);
            // Slots are numbered across pages: page 1 holds slots 4 to 7.
            int maxPosition = (i + 1) * 4;
            for (int j = i * 4; j < maxPosition; j++) {
                RelativeLayout rl = addRelative(j, visible);
                // Only the cell whose slot equals locationCurSelect starts with the highlighted
                // frame. The others keep the white frame from addRelative.
                if (j == locationCurSelect) {
                    rl.setBackground(m_frameDrawable);
                }
                Monitor monitor;
                String did = null;
                int channel = 0;
                ProgressBar pb;
                ImageView iv;
                ImageView imageView;
                TextView text;
                int progress = View.GONE;
                String alias = "";
                int add = View.VISIBLE;
                // When vos has fewer entries than slots, the extra cells stay empty, with no DID
                // and channel 0.
                if (size > j) {
                    MonitorInfo vo = vos.get(j);
                    did = vo.getDid();
                    channel = vo.getChannel();
                    alias = vo.getName();
                }
                // Child order fixes the drawing order, and later children draw on top. The video
                // surface comes first, then the progress bar, add image, title band, record mark,
                // and finally the reconnect overlay.
                monitor = addMonitor(j, did, channel, visible);
                rl.addView(monitor, 0);
                pb = addProgressBar(j, progress);
                rl.addView(pb, 1);
                iv = addHeaderView(j, add);
                rl.addView(iv, 2);
                text = addText(j, alias, visible);
                rl.addView(text, 3);
                imageView = addImage(j);
                rl.addView(imageView, 4);
                // Mode 4 picks the largest icon and text sizes in addImageRefresh.
                LinearLayout refresh_ll = addImageRefresh(j, 4);
                rl.addView(refresh_ll, 5);
                // Slot position within the page picks the row. For example, slot 6 gives 6 % 4 =
                // 2, which goes to the down row.
                if (j % 4 < 2) {
                    up.addView(rl);
                } else {
                    down.addView(rl);
                }
                list.add(monitor);
            }
            addMainLL.addView(up);
            addMainLL.addView(down);
            ll.addView(addMainLL);
        }
        // The list holds all count * 4 Monitors, including empty and hidden ones.
        return list;
    }

    /**
     * Shows one cell of the four-cell grid so that it fills its page. Everything is hidden first;
     * then only the page, the row holding the cell, and the cell are shown. The row's other cell
     * and the other row stay GONE and give their space to it.
     */
    @SuppressLint("NewApi")
    public void viewSingle(int locationCurSelected, int channelTotal, boolean isReopen) {
        // Resets every page to GONE, so the show steps below start from a known state.
        hideAllView(channelTotal);
        int count = locationCurSelected / 4;
        LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + count);
        // Picks the row id from the slot. For example, slot 6 is on page 1 with 6 % 4 = 2, so it
        // uses FORMAT_DOWN_ID + 1 = 12101.
        LinearLayout ll = (LinearLayout) activity.findViewById((locationCurSelected % 4 < 2 ? FORMAT_UP_ID : FORMAT_DOWN_ID) + count);
        RelativeLayout rl = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + locationCurSelected);
        Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + locationCurSelected);
        ProgressBar pb = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + locationCurSelected);
        TextView text = (TextView) activity.findViewById(TEXT_ID + locationCurSelected);
        ImageView imageView = (ImageView) activity.findViewById(HEADER_ID + locationCurSelected);
        LinearLayout refresh_ll = (LinearLayout) activity.findViewById(REFRESH_ID + locationCurSelected);

        // These lookups assume the four-cell grid was built with this slot in range; a missing id
        // would throw here.
        main.setVisibility(View.VISIBLE);
        ll.setVisibility(View.VISIBLE);
        rl.setVisibility(View.VISIBLE);
        monitor.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);

        // A cell with no DID shows the add image. A cell with a DID shows the progress bar only
        // while its reconnect overlay is hidden, so the two are never both shown by this method.
        // hideAllView leaves the overlay alone, so its state carries over.
        String did = monitor.getDID();
        if (TextUtils.isEmpty(did)) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            if (refresh_ll.getVisibility() == View.GONE) {
                pb.setVisibility(View.VISIBLE);
            } else {
                pb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the whole page that contains the given slot, with all four cells in their two rows.
     * Each cell gets the same add-image or progress-bar choice as in viewSingle.
     */
    @SuppressLint("NewApi")
    public void viewMore(int channelCurSelected, int channelTotal, boolean isReopen) {
        hideAllView(channelTotal);
        int count = channelCurSelected / 4;
        LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + count);
        LinearLayout up = (LinearLayout) activity.findViewById(FORMAT_UP_ID + count);
        LinearLayout down = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + count);
        main.setVisibility(View.VISIBLE);
        up.setVisibility(View.VISIBLE);
        down.setVisibility(View.VISIBLE);
        // Loops over the slots of that page only. For example, slot 5 gives page 1 and slots 4 to
        // 7.
        int maxPosition = (count + 1) * 4;
        for (int i = count * 4; i < maxPosition; i++) {
            RelativeLayout rl = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + i);
            Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + i);
            ProgressBar pb = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + i);
            ImageView imageView = (ImageView) activity.findViewById(HEADER_ID + i);
            TextView text = (TextView) activity.findViewById(TEXT_ID + i);
            LinearLayout refresh_ll = (LinearLayout) activity.findViewById(REFRESH_ID + i);

            rl.setVisibility(View.VISIBLE);
            monitor.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            // Cells without a DID show the add image. Cells with one show the progress bar unless
            // their reconnect overlay is visible.
            String did = monitor.getDID();
            if (TextUtils.isEmpty(did)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                if (refresh_ll.getVisibility() == View.GONE) {
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Adds the id base to the location and searches the activity's view tree. It returns null when
     * no view has that id.
     */
    public View findView(int type, int location) {
        return activity.findViewById(type + location);
    }

    /**
     * Sets the height of every four-cell page: MATCH_PARENT in full screen, otherwise three
     * quarters of the shorter screen side.
     */
    public void fullScreenView(int channelTotal, boolean isFullScreen) {
        int count = channelTotal / 4;
        // Example: width 720 gives 720 * 3 / 4 = 540 px.
        int fullHeight = width * 3 / 4;
        for (int i = 0; i < count; i++) {
            LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + i);
            // These new params carry no gravity, unlike the ones set in addMainLL.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT
                    : fullHeight);
            main.setLayoutParams(params);
        }
    }

    /**
     * Gives the chosen cell the highlight frame and every other cell on its page the white frame.
     * Cells on other pages keep their current frame.
     */
    @SuppressLint("NewApi")
    public void markSelectedChannel(int channel) {
        int count = channel / 4;
        int maxPosition = (count + 1) * 4;
        for (int i = count * 4; i < maxPosition; i++) {
            RelativeLayout view = (RelativeLayout) findView(MONITOR_RL_ID, i);
            // Ids that are not found are skipped, so a slot beyond the built grid changes nothing.
            if (view != null) {
                if (i == channel) {
                    view.setBackground(m_frameDrawable);
                } else {
                    view.setBackground(m_whiteDrawable);
                }
            }
        }
    }

    /**
     * Sets every four-cell page, its rows, and each cell's surface, add image, progress bar, title
     * and container to GONE. The reconnect overlay and record mark keep their visibility. Every id
     * it looks up must exist, so channelTotal must match the value used in createFourMonitor.
     */
    public void hideAllView(int channelTotal) {
        int size = channelTotal / 4;
        for (int i = 0; i < size; i++) {
            View main = activity.findViewById(MAIN_ID + i);
            View single = activity.findViewById(FORMAT_UP_ID + i);
            View more = activity.findViewById(FORMAT_DOWN_ID + i);
            int maxPosition = (i + 1) * 4;
            for (int j = i * 4; j < maxPosition; j++) {
                View rl = activity.findViewById(MONITOR_RL_ID + j);
                Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + j);
                View header = activity.findViewById(HEADER_ID + j);
                View pd = activity.findViewById(PROGRESSBAR_ID + j);
                View text = activity.findViewById(TEXT_ID + j);
                // Hiding the child views as well as the container means a later show step must
                // turn each one back on. The view methods do exactly that.
                monitor.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                pd.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                rl.setVisibility(View.GONE);
                // The zoom flag is cleared on every cell that gets hidden, and none of the view
                // methods here set it back.
                monitor.support_zoom = false;
            }
            single.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            main.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one vertical page container with id MAIN_ID + page index. Its height is three
     * quarters of the shorter screen side, the same value fullScreenView uses when not in full
     * screen.
     */
    private LinearLayout addMainLL(int location, int visible) {
        LinearLayout ll = new LinearLayout(activity);
        // Example: a shorter side of 1080 px gives a page 810 px tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 3 / 4);
        params.gravity = Gravity.CENTER_VERTICAL;
        ll.setLayoutParams(params);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setId(MAIN_ID + location);
        ll.setVisibility(visible);
        return ll;
    }

    /**
     * Builds one horizontal row. The upDown base chooses which row of the page it is, and the id
     * is that base plus the page index.
     */
    private LinearLayout addFormatLL(int location, int upDown, int visible) {
        LinearLayout ll = new LinearLayout(activity);
        ll.setLayoutParams(m_LinearParams);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setVisibility(visible);
        ll.setId(upDown + location);
        return ll;
    }

    /**
     * Builds a cell container with the white frame and 1 px padding. Its id is MONITOR_RL_ID +
     * slot, and the markSelectedChannel methods later swap its frame using that id.
     */
    @SuppressLint("NewApi")
    private RelativeLayout addRelative(int location, int visible) {
        RelativeLayout rl = new RelativeLayout(activity);
        rl.setLayoutParams(m_LinearParams);
        rl.setBackground(m_whiteDrawable);
        rl.setPadding(m_padding, m_padding, m_padding, m_padding);
        rl.setId(MONITOR_RL_ID + location);
        rl.setVisibility(visible);
        return rl;
    }

    /**
     * Creates the video surface for a slot and stores its DID and channel on it. The view methods
     * later read getDID() to decide between the add image and the progress bar.
     */
    @SuppressLint("ClickableViewAccessibility")
    private Monitor addMonitor(int location, String did, int realChannel, int visible) {
        Monitor monitor = new Monitor(activity, null);
        // A transparent pixel format lets the cell's own background show wherever the surface
        // draws nothing.
        monitor.getHolder().setFormat(PixelFormat.TRANSPARENT);
        monitor.setLayoutParams(m_RelativeParams);
        monitor.setId(MONITOR_ID + location);
        monitor.setVisibility(visible);
        monitor.support_zoom = false;
        monitor.setDID(did);
        monitor.setMchannel(realChannel);
        return monitor;
    }

    /**
     * Creates the centred add image for a slot. It starts VISIBLE in every cell, including those
     * that have a DID, until a view or hide method changes it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private ImageView addHeaderView(int location, int visible) {
        ImageView iv = new ImageView(activity, null);
        iv.setBackground(m_addDrawable);
        iv.setLayoutParams(m_headerViewParams);
        iv.setId(HEADER_ID + location);
        iv.setVisibility(visible);
        return iv;
    }

    /**
     * Creates the centred progress bar, which every create method starts as GONE.
     */
    private ProgressBar addProgressBar(int channel, int visible) {
        ProgressBar pb = new ProgressBar(activity);
        pb.setLayoutParams(m_progressParams);
        pb.setId(PROGRESSBAR_ID + channel);
        pb.setVisibility(visible);
        return pb;
    }

    /**
     * Looks up viewId + channel and posts the change to the view's message queue. It can therefore
     * be called off the UI thread, and the change is applied later on it. Missing views are
     * ignored.
     */
    public void setViewVisibility(int viewId, final int visible, int channel) {
        final View view = findView(viewId, channel);
        if (view != null) {
            view.post(new Runnable() {

                @Override
                public void run() {
                    view.setVisibility(visible);
                }
            });
        }
    }

    /**
     * Creates the bottom title band. Its text starts empty, and setTextTitle fills it in later.
     */
    private TextView addText(int location, String name, int visible) {
        TextView tv = new TextView(activity, null);
        tv.setLayoutParams(m_textParams);
        tv.setBackground(m_textDrawable);
        tv.setId(TEXT_ID + location);
        tv.setText("");
        tv.setTextColor(m_textColor);
        tv.setSingleLine(true);
        tv.setGravity(Gravity.LEFT);
        tv.setVisibility(visible);
        // valueOf("END") resolves to TextUtils.TruncateAt.END, so long titles end in an ellipsis
        // on their single line.
        tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        return tv;
    }

    /**
     * Creates the record mark in the bottom-right corner. It starts GONE, and callers show it
     * through its IMAGE_ID-based id.
     */
    private ImageView addImage(int location) {
        ImageView iv = new ImageView(activity, null);
        iv.setLayoutParams(m_rerordParams);
        iv.setBackground(m_recordDrawable);
        iv.setId(IMAGE_ID + location);
        iv.setVisibility(View.GONE);
        return iv;
    }

    /**
     * Builds the reconnect overlay for a slot: an icon above a label, centred in the cell and
     * hidden at first. initMode 4 picks the big sizes, 9 the small ones, and any other value, such
     * as 16, the smallest.
     */
    private LinearLayout addImageRefresh(final int location, int initMode) {
        ImageView iv = new ImageView(activity, null);
        // The view methods for the nine- and sixteen-cell grids later replace these icon params
        // and text sizes when a cell is enlarged or shrunk.
        if (initMode == 4) {
            iv.setLayoutParams(m_bigRefreshParams);
        } else if (initMode == 9) {
            iv.setLayoutParams(m_smallRefreshParams);
        } else {
            iv.setLayoutParams(m_minRefreshParams);
        }
        iv.setBackground(m_refreshDrawable);
        TextView tv = new TextView(activity, null);
        tv.setLayoutParams(m_refreshTextParams);
        tv.setText(m_refreshText);
        tv.setTextColor(m_textColor);
        if (initMode == 4) {
            tv.setTextSize(m_textSize);
        } else if (initMode == 9) {
            tv.setTextSize(m_smallTextSize);
        } else {
            tv.setTextSize(m_minTextSize);
        }
        tv.setGravity(Gravity.CENTER);
        LinearLayout ll = new LinearLayout(activity);
        // The overlay gets its own params object, because each overlay needs a separate margin and
        // centring rule. The 10 px side margins are raw pixels.
        RelativeLayout.LayoutParams paramsll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsll.addRule(RelativeLayout.CENTER_IN_PARENT);
        paramsll.leftMargin = 10;
        paramsll.rightMargin = 10;
        ll.setLayoutParams(paramsll);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setVisibility(View.GONE);
        // The click handler keeps the slot location from creation time, so the broadcast always
        // names the cell that was built here.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connection type 2 means mobile data: ask before reconnecting unless already allowed
                if (NetConnUtil.MOB_CONN == netConn.checkConn() && !((MainActivity) activity).allowMobNet) {
                    // On a mobile connection, confirmation is needed until the user has accepted
                    // once. The dialog cannot be dismissed without a button. OK sends the
                    // reconnect and sets allowMobNet, so later clicks skip the dialog; Cancel does
                    // nothing. The cast requires the host activity to be a MainActivity.
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.dialog_net_check_title))
                            .setMessage(activity.getString(R.string.dialog_net_check_message))
                            .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    setRefreshReconnect(location);
                                    ((MainActivity) activity).allowMobNet = true;
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setCancelable(false).show();
                } else {
                    setRefreshReconnect(location);
                }
            }
        });
        // These ids let the view methods for the nine- and sixteen-cell grids find the icon and
        // label to resize them.
        iv.setId(REFRESH_IV_ID + location);
        tv.setId(REFRESH_TV_ID + location);
        ll.addView(iv);
        ll.addView(tv);
        ll.setId(REFRESH_ID + location);
        return ll;
    }

    /**
     * Sets the title of the cell at the given slot, and does nothing if that cell does not exist.
     */
    public void setTextTitle(int channel, String title) {
        TextView view = (TextView) findView(TEXT_ID, channel);
        if (view != null) {
            view.setText(title);
        }
    }

    /**
     * Returns the visibility of viewId + channel, and reports GONE when no such view exists.
     * Callers cannot tell a missing view from a hidden one.
     */
    public int getViewVisibility(int viewId, int channel) {
        View view = findView(viewId, channel);
        if (view != null) {
            return view.getVisibility();
        } else {
            return View.GONE;
        }
    }

    /**
     * Same build steps as createFourMonitor, but with nine cells per page in three rows of three
     * and small overlay sizes. It returns the Monitors in slot order.
     */
    @SuppressLint("NewApi")
    public List<Monitor> createNineMonitor(LinearLayout ll, List<MonitorInfo> vos, int locationCurSelect,
                                           int channelTotal) {
        int size = vos.size();
        List<Monitor> list = new ArrayList<Monitor>();
        // channelTotal 18 gives 2 pages and slots 0 to 17. Any remainder below 9 gets no cell.
        int count = channelTotal / 9;
        for (int i = 0; i < count; i++) {
            int visible;
            if (i == locationCurSelect) {
                visible = View.VISIBLE;
            } else {
                visible = View.GONE;
            }
            LinearLayout addMainLL = addMainLL(i, visible);
            LinearLayout up = addFormatLL(i, FORMAT_UP_ID, visible);
            LinearLayout center = addFormatLL(i, FORMAT_CENTER_ID, visible);
            LinearLayout down = addFormatLL(i, FORMAT_DOWN_ID, visible);
            int maxPosition = (i + 1) * 9;
            for (int j = i * 9; j < maxPosition; j++) {
                RelativeLayout rl = addRelative(j, visible);
                if (j == locationCurSelect) {
                    rl.setBackground(m_frameDrawable);
                }
                Monitor monitor;
                String did = null;
                int channel = 0;
                ProgressBar pb;
                ImageView iv;
                ImageView imageView;
                TextView text;
                int progress = View.GONE;
                String alias = "";
                int add = View.VISIBLE;
                if (size > j) {
                    MonitorInfo vo = vos.get(j);
                    did = vo.getDid();
                    channel = vo.getChannel();
                    alias = vo.getName();
                }
                monitor = addMonitor(j, did, channel, visible);
                rl.addView(monitor, 0);
                pb = addProgressBar(j, progress);
                rl.addView(pb, 1);
                iv = addHeaderView(j, add);
                rl.addView(iv, 2);
                text = addText(j, alias, visible);
                rl.addView(text, 3);
                imageView = addImage(j);
                rl.addView(imageView, 4);
                LinearLayout refresh_ll = addImageRefresh(j, 9);
                rl.addView(refresh_ll, 5);
                // Slot position within the page picks the row. For example, slot 13 gives 13 % 9 =
                // 4, which goes to the centre row of page 1.
                if (j % 9 < 3) {
                    up.addView(rl);
                } else if (j % 9 < 6) {
                    center.addView(rl);
                } else {
                    down.addView(rl);
                }
                list.add(monitor);
            }
            addMainLL.addView(up);
            addMainLL.addView(center);
            addMainLL.addView(down);
            ll.addView(addMainLL);
        }
        return list;
    }

    /**
     * Same build steps again for sixteen cells per page, in four rows of four, with the smallest
     * overlay sizes. Top to bottom, the rows use the up, centre, down and last ids.
     */
    @SuppressLint("NewApi")
    public List<Monitor> createHexMonitor(LinearLayout ll, List<MonitorInfo> vos, int locationCurSelect,
                                          int channelTotal) {
        int size = vos.size();
        List<Monitor> list = new ArrayList<Monitor>();
        // Each page spans 16 slots: page 1 holds slots 16 to 31.
        int count = channelTotal / 16;
        for (int i = 0; i < count; i++) {
            int visible;
            if (i == locationCurSelect) {
                visible = View.VISIBLE;
            } else {
                visible = View.GONE;
            }
            LinearLayout addMainLL = addMainLL(i, visible);
            LinearLayout up = addFormatLL(i, FORMAT_UP_ID, visible);
            LinearLayout center = addFormatLL(i, FORMAT_CENTER_ID, visible);
            LinearLayout down = addFormatLL(i, FORMAT_DOWN_ID, visible);
            LinearLayout last = addFormatLL(i, FORMAT_LAST_ID, visible);
            int maxPosition = (i + 1) * 16;
            for (int j = i * 16; j < maxPosition; j++) {
                RelativeLayout rl = addRelative(j, visible);
                if (j == locationCurSelect) {
                    rl.setBackground(m_frameDrawable);
                }
                Monitor monitor;
                String did = null;
                int channel = 0;
                ProgressBar pb;
                ImageView iv;
                ImageView imageView;
                TextView text;
                int progress = View.GONE;
                String alias = "";
                int add = View.VISIBLE;
                if (size > j) {
                    MonitorInfo vo = vos.get(j);
                    did = vo.getDid();
                    channel = vo.getChannel();
                    alias = vo.getName();
                }
                monitor = addMonitor(j, did, channel, visible);
                rl.addView(monitor, 0);
                pb = addProgressBar(j, progress);
                rl.addView(pb, 1);
                iv = addHeaderView(j, add);
                rl.addView(iv, 2);
                text = addText(j, alias, visible);
                rl.addView(text, 3);
                imageView = addImage(j);
                rl.addView(imageView, 4);
                LinearLayout refresh_ll = addImageRefresh(j, 16);
                rl.addView(refresh_ll, 5);
                // Four cells per row. For example, slot 21 gives 21 % 16 = 5, which goes to the
                // centre row of page 1.
                if (j % 16 < 4) {
                    up.addView(rl);
                } else if (j % 16 < 8) {
                    center.addView(rl);
                } else if (j % 16 < 12) {
                    down.addView(rl);
                } else {
                    last.addView(rl);
                }
                list.add(monitor);
            }
            addMainLL.addView(up);
            addMainLL.addView(center);
            addMainLL.addView(down);
            addMainLL.addView(last);
            ll.addView(addMainLL);
        }
        return list;
    }

    /**
     * Single-cell view for the nine-cell grid. It hides everything, shows the page, the cell's row
     * and the cell, and resets that cell's reconnect icon and label to the big size, because the
     * cell now fills the page.
     */
    @SuppressLint("NewApi")
    public void viewSingleByNine(int locationCurSelected, int channelTotal, boolean isReopen) {
        hideAllViewByNine(channelTotal);
        int count = locationCurSelected / 9;
        LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + count);
        // The remainder picks one of three rows. For example, slot 16 gives 16 % 9 = 7, which
        // means the down row of page 1.
        int result = locationCurSelected % 9;
        int format;
        if (result < 3) {
            format = FORMAT_UP_ID;
        } else if (result < 6) {
            format = FORMAT_CENTER_ID;
        } else {
            format = FORMAT_DOWN_ID;
        }
        LinearLayout ll = (LinearLayout) activity.findViewById(format + count);
        RelativeLayout rl = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + locationCurSelected);
        Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + locationCurSelected);
        ProgressBar pb = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + locationCurSelected);
        TextView text = (TextView) activity.findViewById(TEXT_ID + locationCurSelected);
        ImageView imageView = (ImageView) activity.findViewById(HEADER_ID + locationCurSelected);
        LinearLayout refresh_ll = (LinearLayout) activity.findViewById(REFRESH_ID + locationCurSelected);
        ImageView refresh_iv = (ImageView) activity.findViewById(REFRESH_IV_ID + locationCurSelected);
        TextView refresh_tv = (TextView) activity.findViewById(REFRESH_TV_ID + locationCurSelected);

        main.setVisibility(View.VISIBLE);
        ll.setVisibility(View.VISIBLE);
        rl.setVisibility(View.VISIBLE);
        monitor.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);

        String did = monitor.getDID();
        if (TextUtils.isEmpty(did)) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            if (refresh_ll.getVisibility() == View.GONE) {
                pb.setVisibility(View.VISIBLE);
            } else {
                pb.setVisibility(View.GONE);
            }
        }
        // The overlay is resized here whether it is visible or not, so it is already big if it
        // appears later.
        refresh_iv.setLayoutParams(m_bigRefreshParams);
        refresh_tv.setTextSize(m_textSize);
    }

    /**
     * Single-cell view for the sixteen-cell grid, built the same way as viewSingleByNine but with
     * four possible rows.
     */
    @SuppressLint("NewApi")
    public void viewSingleByHex(int locationCurSelected, int channelTotal, boolean isReopen) {
        hideAllViewByHex(channelTotal);
        int count = locationCurSelected / 16;
        LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + count);
        // Example: slot 14 gives 14 % 16 = 14, so it uses the last row, FORMAT_LAST_ID + 0.
        int result = locationCurSelected % 16;
        int format;
        if (result < 4) {
            format = FORMAT_UP_ID;
        } else if (result < 8) {
            format = FORMAT_CENTER_ID;
        } else if (result < 12) {
            format = FORMAT_DOWN_ID;
        } else {
            format = FORMAT_LAST_ID;
        }
        LinearLayout ll = (LinearLayout) activity.findViewById(format + count);
        RelativeLayout rl = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + locationCurSelected);
        Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + locationCurSelected);
        ProgressBar pb = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + locationCurSelected);
        TextView text = (TextView) activity.findViewById(TEXT_ID + locationCurSelected);
        ImageView imageView = (ImageView) activity.findViewById(HEADER_ID + locationCurSelected);
        LinearLayout refresh_ll = (LinearLayout) activity.findViewById(REFRESH_ID + locationCurSelected);
        ImageView refresh_iv = (ImageView) activity.findViewById(REFRESH_IV_ID + locationCurSelected);
        TextView refresh_tv = (TextView) activity.findViewById(REFRESH_TV_ID + locationCurSelected);

        main.setVisibility(View.VISIBLE);
        ll.setVisibility(View.VISIBLE);
        rl.setVisibility(View.VISIBLE);
        monitor.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);

        String did = monitor.getDID();
        if (TextUtils.isEmpty(did)) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            if (refresh_ll.getVisibility() == View.GONE) {
                pb.setVisibility(View.VISIBLE);
            } else {
                pb.setVisibility(View.GONE);
            }
        }
        // The big sizes replace the quarter-size overlay set by createHexMonitor or viewMoreByHex.
        refresh_iv.setLayoutParams(m_bigRefreshParams);
        refresh_tv.setTextSize(m_textSize);
    }

    /**
     * Hides every nine-cell page, its three rows and each cell's main children, and clears the
     * zoom flag. The reconnect overlay and record mark keep their state. channelTotal must match
     * createNineMonitor, or a lookup returns null and throws.
     */
    public void hideAllViewByNine(int channelTotal) {
        int size = channelTotal / 9;
        for (int i = 0; i < size; i++) {
            View main = activity.findViewById(MAIN_ID + i);
            View single = activity.findViewById(FORMAT_UP_ID + i);
            View more = activity.findViewById(FORMAT_DOWN_ID + i);
            View center = activity.findViewById(FORMAT_CENTER_ID + i);
            int maxPosition = (i + 1) * 9;
            for (int j = i * 9; j < maxPosition; j++) {
                View rl = activity.findViewById(MONITOR_RL_ID + j);
                Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + j);
                View header = activity.findViewById(HEADER_ID + j);
                View pd = activity.findViewById(PROGRESSBAR_ID + j);
                View text = activity.findViewById(TEXT_ID + j);
                monitor.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                pd.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                rl.setVisibility(View.GONE);
                monitor.support_zoom = false;
            }
            single.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            center.setVisibility(View.GONE);
            main.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every sixteen-cell page, its four rows and each cell's main children, in the same way
     * as hideAllViewByNine. channelTotal must match createHexMonitor.
     */
    public void hideAllViewByHex(int channelTotal) {
        int size = channelTotal / 16;
        for (int i = 0; i < size; i++) {
            View main = activity.findViewById(MAIN_ID + i);
            View single = activity.findViewById(FORMAT_UP_ID + i);
            View more = activity.findViewById(FORMAT_DOWN_ID + i);
            View center = activity.findViewById(FORMAT_CENTER_ID + i);
            View last = activity.findViewById(FORMAT_LAST_ID + i);
            int maxPosition = (i + 1) * 16;
            for (int j = i * 16; j < maxPosition; j++) {
                View rl = activity.findViewById(MONITOR_RL_ID + j);
                Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + j);
                View header = activity.findViewById(HEADER_ID + j);
                View pd = activity.findViewById(PROGRESSBAR_ID + j);
                View text = activity.findViewById(TEXT_ID + j);
                monitor.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                pd.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                rl.setVisibility(View.GONE);
                monitor.support_zoom = false;
            }
            single.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            center.setVisibility(View.GONE);
            last.setVisibility(View.GONE);
            main.setVisibility(View.GONE);
        }
    }

    /**
     * Reframes the nine cells of the chosen slot's page. Unlike markSelectedChannel it has no null
     * check, so every cell on that page must exist.
     */
    @SuppressLint("NewApi")
    public void markSelectedChannelByNine(int channel) {
        int count = channel / 9;
        int maxPosition = (count + 1) * 9;
        for (int i = count * 9; i < maxPosition; i++) {
            // Example: channel 10 covers slots 9 to 17, and only slot 10 gets the highlight frame.
            RelativeLayout view = (RelativeLayout) findView(MONITOR_RL_ID, i);
            if (i == channel) {
                view.setBackground(m_frameDrawable);
            } else {
                view.setBackground(m_whiteDrawable);
            }
        }
    }

    /**
     * The sixteen-cell version. It also assumes every cell on the page exists.
     */
    @SuppressLint("NewApi")
    public void markSelectedChannelByHex(int channel) {
        int count = channel / 16;
        int maxPosition = (count + 1) * 16;
        for (int i = count * 16; i < maxPosition; i++) {
            RelativeLayout view = (RelativeLayout) findView(MONITOR_RL_ID, i);
            if (i == channel) {
                view.setBackground(m_frameDrawable);
            } else {
                view.setBackground(m_whiteDrawable);
            }
        }
    }

    /**
     * Shows the whole nine-cell page of the selected slot with the same per-cell rules as
     * viewMore. It then shrinks only the selected cell's reconnect overlay back to the small size
     * it may have lost in single view.
     */
    @SuppressLint("NewApi")
    public void viewMoreByNine(int channelCurSelected, int channelTotal, boolean isReopen) {
        hideAllViewByNine(channelTotal);
        int count = channelCurSelected / 9;
        LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + count);
        LinearLayout up = (LinearLayout) activity.findViewById(FORMAT_UP_ID + count);
        LinearLayout center = (LinearLayout) activity.findViewById(FORMAT_CENTER_ID + count);
        LinearLayout down = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + count);
        main.setVisibility(View.VISIBLE);
        up.setVisibility(View.VISIBLE);
        center.setVisibility(View.VISIBLE);
        down.setVisibility(View.VISIBLE);
        int maxPosition = (count + 1) * 9;
        for (int i = count * 9; i < maxPosition; i++) {
            RelativeLayout rl = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + i);
            Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + i);
            ProgressBar pb = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + i);
            ImageView imageView = (ImageView) activity.findViewById(HEADER_ID + i);
            TextView text = (TextView) activity.findViewById(TEXT_ID + i);
            LinearLayout refresh_ll = (LinearLayout) activity.findViewById(REFRESH_ID + i);

            rl.setVisibility(View.VISIBLE);
            monitor.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            String did = monitor.getDID();
            if (TextUtils.isEmpty(did)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                if (refresh_ll.getVisibility() == View.GONE) {
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.GONE);
                }
            }
            // Only the selected cell could have been enlarged by viewSingleByNine, so it is the
            // only one restored here.
            if (channelCurSelected == i) {
                ImageView refresh_iv = (ImageView) activity.findViewById(REFRESH_IV_ID + i);
                TextView refresh_tv = (TextView) activity.findViewById(REFRESH_TV_ID + i);
                refresh_iv.setLayoutParams(m_smallRefreshParams);
                refresh_tv.setTextSize(m_smallTextSize);
            }
        }
    }

    /**
     * Shows the whole sixteen-cell page of the selected slot, and returns the selected cell's
     * reconnect overlay to the smallest size.
     */
    @SuppressLint("NewApi")
    public void viewMoreByHex(int channelCurSelected, int channelTotal, boolean isReopen) {
        hideAllViewByHex(channelTotal);
        int count = channelCurSelected / 16;
        LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + count);
        LinearLayout up = (LinearLayout) activity.findViewById(FORMAT_UP_ID + count);
        LinearLayout center = (LinearLayout) activity.findViewById(FORMAT_CENTER_ID + count);
        LinearLayout down = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + count);
        LinearLayout last = (LinearLayout) activity.findViewById(FORMAT_LAST_ID + count);
        main.setVisibility(View.VISIBLE);
        up.setVisibility(View.VISIBLE);
        center.setVisibility(View.VISIBLE);
        down.setVisibility(View.VISIBLE);
        last.setVisibility(View.VISIBLE);
        int maxPosition = (count + 1) * 16;
        for (int i = count * 16; i < maxPosition; i++) {
            RelativeLayout rl = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + i);
            Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + i);
            ProgressBar pb = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + i);
            ImageView imageView = (ImageView) activity.findViewById(HEADER_ID + i);
            TextView text = (TextView) activity.findViewById(TEXT_ID + i);
            LinearLayout refresh_ll = (LinearLayout) activity.findViewById(REFRESH_ID + i);

            rl.setVisibility(View.VISIBLE);
            monitor.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            String did = monitor.getDID();
            if (TextUtils.isEmpty(did)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                if (refresh_ll.getVisibility() == View.GONE) {
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.GONE);
                }
            }
            // Restores the quarter-size icon and smallest label of the cell that viewSingleByHex
            // had enlarged.
            if (channelCurSelected == i) {
                ImageView refresh_iv = (ImageView) activity.findViewById(REFRESH_IV_ID + i);
                TextView refresh_tv = (TextView) activity.findViewById(REFRESH_TV_ID + i);
                refresh_iv.setLayoutParams(m_minRefreshParams);
                refresh_tv.setTextSize(m_minTextSize);
            }
        }
    }

    /**
     * Height switch for nine-cell pages, the same as fullScreenView but counting pages by nine.
     */
    public void fullScreenViewByNine(int channelTotal, boolean isFullScreen) {
        int count = channelTotal / 9;
        int fullHeight = width * 3 / 4;
        for (int i = 0; i < count; i++) {
            LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + i);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT
                    : fullHeight);
            main.setLayoutParams(params);
        }
    }

    /**
     * Height switch for sixteen-cell pages, counting pages by sixteen.
     */
    public void fullScreenViewByHex(int channelTotal, boolean isFullScreen) {
        int count = channelTotal / 16;
        int fullHeight = width * 3 / 4;
        for (int i = 0; i < count; i++) {
            LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + i);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT
                    : fullHeight);
            main.setLayoutParams(params);
        }
    }

    /**
     * Sends an app-wide broadcast with the RECONNECT_DEVICE_SUCCESS action through the application
     * context. Any registered receiver can then act on the slot.
     */
    private void setRefreshReconnect(int position) {
        Intent mIntent = new Intent();
        // The extra carries the grid slot location, not the device channel stored on the Monitor.
        mIntent.putExtra("position", position);
        mIntent.setAction(RECONNECT_DEVICE_SUCCESS);
        MyApplication.app.sendBroadcast(mIntent);
    }
}
