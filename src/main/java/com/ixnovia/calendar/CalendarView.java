/*
 * Shows a month as a grid of day cells under a row of weekday headers and keeps it in step with
 * navigation and taps. Construction builds the header and the day rows once; after that only the
 * cells' data changes. FirstDateOfMonthCalendar is the shared state. Navigation sets it to the 1st
 * of a month, UpdateStartDateForMonth moves it back to the first grid day, and updateCalendar
 * walks the cells from there, one day each. Along the way it flags today, weekends, January 1 and
 * the days listed in mRecordTimeInfo. Taps select one cell and, like month changes, are reported
 * through the optional UpdateCalendarInterface.
 */
package com.ixnovia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends LinearLayout {	
    
    /**
     * Every day cell in on-screen order, row by row; updateCalendar relies on this order to give
     * consecutive cells consecutive dates, and selection code scans it to clear the other cells.
     */
    private ArrayList<DateWidgetDayCell> days = new ArrayList<DateWidgetDayCell>();
    
    // date 
    private Calendar FirstDateOfMonthCalendar = Calendar.getInstance();
    /**
     * Holds the current date, refreshed by getCalendarStartDate and setTodayViewItem and compared
     * field by field in updateCalendar to flag today's cell.
     */
    private Calendar ToadyCalendar = Calendar.getInstance();
    /**
     * Scratch cursor for updateCalendar: copied from the grid start, then advanced one day per
     * cell.
     */
    private Calendar MainCalendar = Calendar.getInstance(); 
    /**
     * Date of the last selected cell; the listener is told its year, 1-based month and day.
     */
    private Calendar SelectedCalendar = Calendar.getInstance();
    
    // view
    private Context mContext;
    /**
     * Vertical container holding the header row and the day rows; invalidated at the end of each
     * updateCalendar.
     */
    private LinearLayout layContent = null;
    
    /**
     * Optional listener; it may stay null, and every call site checks for that first.
     */
    private UpdateCalendarInterface mUpdateCalendar;
    
    // setting
    private int iFirstDayOfWeek = Calendar.SUNDAY;
    /**
     * Zero-based month as given by Calendar.MONTH (0 = January); getCurrentMonth and the listener
     * calls add 1.
     */
    private int iMonthViewCurrentMonth = 0;
    private int iMonthViewCurrentYear = 0;
    
    /**
     * Only a default; loadViews replaces it with a seventh of the screen width before any cell is
     * created.
     */
    private int iDayCellSize = 110;
    
    /**
     * Record days for one month, filled by callers. nMonth is compared with the zero-based month
     * plus 1, so it must be 1-12. Each month or year navigation clears it before redrawing.
     */
    public RecordTimeInfo mRecordTimeInfo = new RecordTimeInfo(); 
    
    /**
     * Both constructors defer to loadViews, so a view made from code or from a layout is built the
     * same way.
     */
    public CalendarView(Context context) {
        super(context);
        loadViews(context);
    }
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadViews(context);
    }
    
    /**
     * Order matters here. The cell size is set before generateContentView creates the cells that
     * use it. The grid is built before getCalendarStartDate moves FirstDateOfMonthCalendar back to
     * the first grid day. updateCalendar runs last because it needs layContent and a filled days
     * list.
     */
    private void loadViews(Context context) {
        mContext = context;
        
        // load screen size
        int nScreenWidth = getResources().getDisplayMetrics().widthPixels;
        // Integer division gives square cells: a 1080-pixel-wide screen yields 154, and 7 × 154 =
        // 1078 leaves 2 pixels unused.
        iDayCellSize = nScreenWidth/7;
        
        // set first day to sunday      
        iFirstDayOfWeek = Calendar.SUNDAY;
        // init main view
        addView(generateContentView());
        
        // load time
        
        FirstDateOfMonthCalendar = getCalendarStartDate();
        updateCalendar();
    }
    
    /**
     * Shared by every row and the outer container: full parent width, height wrapped to content.
     */
    private LinearLayout createLayout(int iOrientation) {
        LinearLayout lay = new LinearLayout(mContext);
        lay.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        lay.setOrientation(iOrientation);
        return lay;
    }
    
    private View generateContentView() {
        layContent = createLayout(LinearLayout.VERTICAL); 
        generateCalendar(layContent);
        return layContent;
    }
    
    private void generateCalendar(LinearLayout layContent) {
        layContent.addView(generateCalendarHeader());
        
        // Clearing first makes days hold exactly the cells added below.
        days.clear();            
        
        // create days
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(FirstDateOfMonthCalendar.getTimeInMillis());
        int nMaxDate = calendar.getActualMaximum(Calendar.DATE);
        calendar.set(Calendar.DATE, 1);
        
        
        
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). With Gregorian months the sum below
        // peaks at (31 + 7 + 7) / 7 = 6, so the grid gets 6 rows, 42 cells.
        int nStartWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // six rows hold any month, whatever the month shown later
        int nMaxWeeks = Math.max(6, (nMaxDate + nStartWeek + 7) / 7);
        for(int iRow = 0; iRow < nMaxWeeks; iRow++) {
            layContent.addView(generateCalendarRow());
        }
    }
    
    /**
     * Each column index and iFirstDayOfWeek go to DayStyle.getWeekDay to pick the weekday that
     * header cell shows.
     */
    private View generateCalendarHeader() {
        LinearLayout layRow = createLayout(LinearLayout.HORIZONTAL); 
        DateWidgetDayHeader day;
        for(int iDay = 0; iDay < 7;iDay++) {
            day = new DateWidgetDayHeader(mContext, iDayCellSize, iDayCellSize);
            int iWeekDay = DayStyle.getWeekDay(iDay, iFirstDayOfWeek);
            day.setData(iWeekDay);
            layRow.addView(day);
        }
        return layRow;
    }

    private View generateCalendarRow() {
        LinearLayout layRow = createLayout(LinearLayout.HORIZONTAL); 
        DateWidgetDayCell dayCell;
        for(int iDay = 0; iDay < 7;iDay++) {
            dayCell = new DateWidgetDayCell(mContext, iDayCellSize, iDayCellSize);
            // mOnDayCellClick is declared further down, but as a field initializer it is assigned
            // before the constructor body calls loadViews, so cells are never handed null here.
            dayCell.setItemClick(mOnDayCellClick);
            days.add(dayCell);
            layRow.addView(dayCell);
        }
        return layRow;
    }    
    
    /**
     * Resets today and the month start to the current time and forces day 1.
     * UpdateStartDateForMonth then records the month and moves back to the first grid day. Returns
     * the field itself, not a copy.
     */
    private Calendar getCalendarStartDate() {
        // current date  
        ToadyCalendar.setTimeInMillis(System.currentTimeMillis());
        ToadyCalendar.setFirstDayOfWeek(iFirstDayOfWeek);
        // first day of month
        FirstDateOfMonthCalendar.setTimeInMillis(System.currentTimeMillis());
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);            
        FirstDateOfMonthCalendar.setFirstDayOfWeek(iFirstDayOfWeek);
        
        // update days for week
        UpdateStartDateForMonth();              
        
        return FirstDateOfMonthCalendar;
    }
    
    public int getCurrentMonth() {
        return iMonthViewCurrentMonth+1;
    }
    
    public int getCurrentYear() {
        return iMonthViewCurrentYear;
    }
    
    /**
     * Cells before the 1st and after the month's last day get dates from the neighbouring months.
     * For example, with a Sunday start and a month whose 1st is a Thursday, cells 0-3 carry the
     * previous month's last four days and the 1st lands in cell 4.
     */
    public void updateCalendar() {
        MainCalendar.setTimeInMillis(FirstDateOfMonthCalendar.getTimeInMillis());
        
        for(DateWidgetDayCell dayCell:days) {    
            
            boolean bToday = false;
            int iYear = MainCalendar.get(Calendar.YEAR);
            int iMonth = MainCalendar.get(Calendar.MONTH);
            int iDay = MainCalendar.get(Calendar.DAY_OF_MONTH);
            int iDayOfWeek = MainCalendar.get(Calendar.DAY_OF_WEEK);

            // today
            if(ToadyCalendar.get(Calendar.YEAR) == iYear && ToadyCalendar.get(Calendar.MONTH) == iMonth && ToadyCalendar.get(Calendar.DAY_OF_MONTH) == iDay) {
                bToday = true;
            }

            // holiday
            boolean bHoliday = false;
            // Saturdays, Sundays and January 1 are the only dates flagged as holidays.
            if(iDayOfWeek == Calendar.SATURDAY || iDayOfWeek == Calendar.SUNDAY) {
                bHoliday = true;
            }
            if(iMonth == Calendar.JANUARY && iDay == 1) {
                bHoliday = true;
            }
            
            
            // A day is marked only when year, 1-based month and day number all match the record
            // info. Every other cell is explicitly reset, so marks from an earlier month do not
            // stay.
            if((iYear == mRecordTimeInfo.nYear) && (iMonth+1 == mRecordTimeInfo.nMonth)){
            	
            	if(mRecordTimeInfo.nDayBits.contains(iDay)){
            		dayCell.setRecordDay(true);
            	}else{
            		dayCell.setRecordDay(false);
            	}
            	
            }else{
            	dayCell.setRecordDay(false);
            }
            
            
            dayCell.setData(iYear,iMonth,iDay,bToday, bHoliday, iMonthViewCurrentMonth);
            
            // Calendar.add rolls over month and year ends, so the cursor passes from a month's
            // last day into the next month.
            MainCalendar.add(Calendar.DATE, 1);
        }
        this.layContent.invalidate();        
    }
    
    /**
     * Tap handler shared by all cells. It remembers the tapped date and deselects every other
     * cell, so at most one stays selected. It then reports year, 1-based month, day and the cell's
     * record flag to the listener, if one is set.
     */
    private DateWidgetDayCell.OnItemClick mOnDayCellClick = new DateWidgetDayCell.OnItemClick() {
		@Override
		public void OnClick(DateWidgetDayCell item) {
			 SelectedCalendar.setTimeInMillis(item.getDate().getTimeInMillis());
			 for (DateWidgetDayCell view : days) {
                 if(!view.equals(item)) {
                     view.setSelected(false);
                 }
             }
			 item.setSelected(true);
			 if(mUpdateCalendar != null) {
                 mUpdateCalendar.selectDay(SelectedCalendar.get(Calendar.YEAR),SelectedCalendar.get(Calendar.MONTH)+1,SelectedCalendar.get(Calendar.DAY_OF_MONTH), item.getRecord()); 
			 }
		}
    };  
    
    /**
     * Records the shown month and year, forces day 1, moves FirstDateOfMonthCalendar back to the
     * first grid day and returns a year/month label. The calendar must already be inside the
     * wanted month.
     */
    private String UpdateStartDateForMonth() {
        iMonthViewCurrentMonth = FirstDateOfMonthCalendar.get(Calendar.MONTH);
        iMonthViewCurrentYear = FirstDateOfMonthCalendar.get(Calendar.YEAR);
         
        // update days for week
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        String sShowYear = UpdateCurrentMonthDisplay();
        
        int iDay = 0;
        // Offset of the 1st from the week's first column. With a Monday start, a Sunday 1st gives
        // 1 - 2 = -1, which becomes 6. With a Sunday start the offset is DAY_OF_WEEK - 1, already
        // 0-6. Any other first day leaves the offset at 0.
        int iStartDay = iFirstDayOfWeek;
        if(iStartDay == Calendar.MONDAY) {
             iDay = FirstDateOfMonthCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
             if(iDay < 0) iDay = 6;
        }
        if(iStartDay == Calendar.SUNDAY) {
             iDay = FirstDateOfMonthCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
             if(iDay < 0) iDay = 6;
        }
        // Adding to DAY_OF_WEEK moves by whole days, as DATE does, crossing into the previous
        // month when needed.
        FirstDateOfMonthCalendar.add(Calendar.DAY_OF_WEEK, -iDay);
        
        return sShowYear;
    }
    
    private String UpdateCurrentMonthDisplay() {
        // The month is shown 1-based without padding; zero-based month 0 gives the year followed
        // by "/1".
        String sShowYear = FirstDateOfMonthCalendar.get(Calendar.YEAR) + "/" + (FirstDateOfMonthCalendar.get(Calendar.MONTH) + 1);
        return sShowYear;
    }
    
    /**
     * Moves back one year and keeps the month. The field holds the moved-back grid start, so day,
     * month and year are all set again before UpdateStartDateForMonth recomputes it. Record info
     * is cleared before the redraw, and the listener hears the new year and 1-based month
     * afterwards.
     */
    public String setPrevViewYearItem() {
         iMonthViewCurrentYear--;

         FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
         FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
         FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
         
         mRecordTimeInfo.init();
         
         String sShowYear = UpdateStartDateForMonth();
         updateCalendar();
         
         if(this.mUpdateCalendar != null) {
        	 mUpdateCalendar.updateCalendar(this.iMonthViewCurrentYear,this.iMonthViewCurrentMonth+1);
         }
         
         return sShowYear;
    }
    
    public String setPrevViewMonthItem() {
         // Stepping back from January (0) gives -1, which wraps to December (11) of the previous
         // year.
         iMonthViewCurrentMonth--;
         
         if(iMonthViewCurrentMonth == -1) {
             iMonthViewCurrentMonth = 11;
             iMonthViewCurrentYear--;
         }

         FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
         FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
         FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
         
         mRecordTimeInfo.init();
         
         String sShowYear = UpdateStartDateForMonth();
         updateCalendar();
         
         if(this.mUpdateCalendar != null) {
        	 mUpdateCalendar.updateCalendar(this.iMonthViewCurrentYear,this.iMonthViewCurrentMonth+1);
         }
         
         return sShowYear;
    }
    
    public String setNextViewMonthItem() {
         // Stepping on from December (11) gives 12, which wraps to January (0) of the next year.
         iMonthViewCurrentMonth++;
         
         if(iMonthViewCurrentMonth == 12) {
             iMonthViewCurrentMonth = 0;
             iMonthViewCurrentYear++;
         }

         FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
         FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
         FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
         
         mRecordTimeInfo.init();
         
         String sShowYear = UpdateStartDateForMonth();
         updateCalendar();
         
         if(this.mUpdateCalendar != null) {
        	 mUpdateCalendar.updateCalendar(this.iMonthViewCurrentYear,this.iMonthViewCurrentMonth+1);
         }
         
         return sShowYear;
    }
    public String setNextViewYearItem() {
         iMonthViewCurrentYear++;

         FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
         FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
         FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
         
         mRecordTimeInfo.init();
         
         String sShowYear = UpdateStartDateForMonth();
         updateCalendar();
         
         if(this.mUpdateCalendar != null) {
        	 mUpdateCalendar.updateCalendar(this.iMonthViewCurrentYear,this.iMonthViewCurrentMonth+1);
         }
         
         return sShowYear;
    }
    
    /**
     * Returns to the current month the same way getCalendarStartDate does, then redraws. Unlike
     * the navigation methods, it keeps mRecordTimeInfo and does not call the listener.
     */
    public void setTodayViewItem() {
        // current date  
        ToadyCalendar.setTimeInMillis(System.currentTimeMillis());
        ToadyCalendar.setFirstDayOfWeek(iFirstDayOfWeek);
        // first day of month
        FirstDateOfMonthCalendar.setTimeInMillis(ToadyCalendar.getTimeInMillis());
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);            
        FirstDateOfMonthCalendar.setFirstDayOfWeek(iFirstDayOfWeek);
        
        
        
        // update days for week
        UpdateStartDateForMonth();
        
        updateCalendar();
   }
   
    public void setUpdateCalendarInterface(UpdateCalendarInterface mUpdate){
        this.mUpdateCalendar = mUpdate;
    }
    
    /**
     * Selects, as a tap would, the first cell whose stored year, month and day equal the
     * arguments, then reports it. If no cell matches, nothing changes and the listener is not
     * called.
     */
    public void setInitSelectedCalender(int nYear,int nMonth,int nDay){
    	
    	DateWidgetDayCell item = null;
    	for(DateWidgetDayCell day:this.days){
    		if((day.iDateYear == nYear) && (day.iDateMonth == nMonth) && (day.iDateDay == nDay)){
    			item = day;
    			break;
    		}
    	}
    	
    	if(item != null){
    		
			 SelectedCalendar.setTimeInMillis(item.getDate().getTimeInMillis());
			 for (DateWidgetDayCell view : days) {
                 if(!view.equals(item)) {
                     view.setSelected(false);
                 }
             }
			 item.setSelected(true);
			 if(mUpdateCalendar != null) {
                 mUpdateCalendar.selectDay(SelectedCalendar.get(Calendar.YEAR),SelectedCalendar.get(Calendar.MONTH)+1,SelectedCalendar.get(Calendar.DAY_OF_MONTH), item.getRecord());
			 }
    	}

    }
    
    /**
     * Inner class, so each instance belongs to one CalendarView. nDayBits holds day-of-month
     * numbers checked with contains, so a duplicate entry has no extra effect.
     */
    public class RecordTimeInfo{
    	public int nYear;
    	public int nMonth;
    	public List<Integer> nDayBits = new ArrayList<Integer>();
    	
    	public void init(){
    		// No displayed year is 0, so after init no cell is marked until a caller fills the
    		// fields again.
    		nYear = 0;
        	nMonth = 0;
        	nDayBits.clear();
    	}
    }
 }
