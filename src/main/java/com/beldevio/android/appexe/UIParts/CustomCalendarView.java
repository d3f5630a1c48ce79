/*
 * A date-picker view meant to sit inside a dialog: a year spinner, a month spinner and a 42-cell
 * grid of days. Years can be listed as Japanese era years or as Western years. setupCalendar must
 * be called after construction: it stores the dialog and the preselected date, builds the year
 * list, and from that the month list and the grid. Any later year change rebuilds the month
 * spinner, and any month change redraws the grid. The field pendingMonth is a 0-based calendar
 * month that clampMonthPosition turns into a month-spinner position, taking account of the first
 * year's shortened month list. A grid tap stores the day and dismisses the dialog.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * All era comparisons in this class use equalsIgnoreCase, so each Latin name matches in any letter
 * case. Any era string that matches none of the known names falls into the final Reiwa branch of
 * every chain.
 */
public class CustomCalendarView extends LinearLayout {
    /**
     * Meiji names. The years for this era come from a string-array resource, and positions map to
     * Gregorian 1868 plus the position.
     */
    String meijiLatin = "Meiji";
    String meijiKanji = "明治";

    /**
     * Taisho names. Its first year offers only July to December, so its first-year month positions
     * are shifted by 6.
     */
    String taishoLatin = "TAISHO";
    String taishoKanji = "大正";

    /**
     * Showa names. Its first year offers only December, and year 64 offers only January.
     */
    String showaLatin = "SHOWA";
    String showaKanji = "昭和";


    /**
     * Heisei names. Year 31 offers only January to April.
     */
    String heiseiLatin = "HEISEI";
    String heiseiKanji = "平成";

    /**
     * Reiwa has no Latin name. Its year labels are built at runtime from 2019 up to the current
     * year.
     */
    String reiwaKanji = "令和";

    /**
     * Both names select the range-driven year list, which runs from minYear to maxYear and is
     * trimmed by minMonth and maxMonth.
     */
    String customEra = "Custom";
    String seirekiKanji = "西暦";


    // internal components
    private LinearLayout headerLayout;
    private ImageView prevButton;
    private TextView sunHeader;
    private TextView tueHeader;
    private TextView wedHeader;
    private TextView thuHeader;
    private TextView friHeader;
    private TextView satHeader;
    private GridView calendarGrid;
    private ImageView nextButton;
    private TextView monHeader;
    /**
     * The preselected date is given by selectedYear, selectedMonth (0-based) and this day. The
     * grid paints the matching cell blue.
     */
    private int selectedDay;
    /**
     * Today's day of month, captured once in initView. It is used as the default for the range
     * bounds.
     */
    private int currentDay;

    private Context context;
    private Dialog dialog;
    /**
     * The date the user tapped in the grid. It stays null until a tap on a black or blue cell.
     */
    private Date selectedDate;
    /**
     * Gregorian year of the preselected date. computeYearPosition searches the year list for it.
     */
    private int selectedYear;
    /**
     * Wanted month as a 0-based calendar month, not a spinner position. setupCalendar and the
     * prev/next buttons set it, and clampMonthPosition converts it.
     */
    private int pendingMonth;

    public int getSelectedMonthPosition() {
        return selectedMonthPosition;
    }

    /**
     * Index into the current month spinner list. clampMonthPosition derives it from pendingMonth.
     */
    private int selectedMonthPosition;
    private int currentMonth;
    private int currentYear;
    private int selectedMonth;

    public int getSelectedYearPosition() {
        return selectedYearPosition;
    }

    /**
     * Index into the year spinner list. computeYearPosition sets it from selectedYear, and later
     * the year listener sets it.
     */
    private int selectedYearPosition;

    /**
     * SimpleDateFormat pattern for the date label, read from the view's XML attributes.
     */
    private String dateFormat;
    /**
     * Holds the moment initView ran. Grid building clones it, so this field itself keeps today's
     * date.
     */
    private Calendar calendar;

    private TextView dateDisplay;
    private Spinner yearSpinner;
    private Spinner monthSpinner;

    /**
     * Keys 1 to 12 map to the English abbreviations. buildMonthMap fills it.
     */
    HashMap<Integer,String> monthNumbers;
    /**
     * Month labels used when useJapaneseEra is false. The index is the 0-based calendar month,
     * matching parseMonthName.
     */
    private String[] monthAbbreviations = new String[]{
            "Jan",
            "Feb",
            "Mar",
            "Apr",
            "May",
            "Jun",
            "Jul",
            "Aug",
            "Sep",
            "Oct",
            "Nov",
            "Dec"
    };
    /**
     * Default era and mode, which setters can change before setupCalendar. The spinners read them
     * only when built.
     */
    private String japaneseEra = "TAISHO";
    private String monthSuffix ="月";
    /**
     * When false, every branch uses plain Western years and English month abbreviations, and
     * japaneseEra is ignored.
     */
    private boolean useJapaneseEra = true;

    /**
     * Two-argument constructor used for XML inflation. All child views and button listeners are
     * wired in initView.
     */
    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }

    /**
     * Default bounds for the range-driven lists: January 1, 1919 to December 31, 2019, with months
     * 0-based. setMinRange and setMaxRange overwrite them and must run before setupCalendar for
     * the year list to use them.
     */
    int minYear = 1919;
    int minDay = 1;
    int minMonth = 0;
    int maxYear = 2019;
    int maxDay = 31;
    int maxMonth = 11;

    /**
     * Takes effect only for lists and grids built after the call.
     */
    public void setJapaneseEra(String japaneseEra) {
        this.japaneseEra = japaneseEra;
    }
    /**
     * Also called from the grid's tap handler just before the dialog is dismissed.
     */
    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
    }

    public void setUseJapaneseEra(boolean useJapaneseEra) {
        this.useJapaneseEra = useJapaneseEra;
    }

    /**
     * Fills the year spinner for the current mode and era, then selects the preselected year and
     * builds the month spinner. It always returns null, so callers rely only on these side
     * effects. The one-element array lets the anonymous listener flip the skip flag, because a
     * captured local must be effectively final.
     */
    private String[] getYearSpinnerData(){
        String[] yearsArr = new String[]{};
        // the first selection event comes from setting the adapter and is skipped
        final boolean[] spinnerYearInit = new boolean[]{true};
        if (useJapaneseEra) {
            if (japaneseEra.equalsIgnoreCase(heiseiLatin) || japaneseEra.equalsIgnoreCase(heiseiKanji)) {
                yearsArr = context.getResources().getStringArray(R.array.heisei_years);
            } else if (japaneseEra.equalsIgnoreCase(meijiLatin) || japaneseEra.equalsIgnoreCase(meijiKanji)) {
                yearsArr = context.getResources().getStringArray(R.array.meiji_years);
            } else if (japaneseEra.equalsIgnoreCase(showaLatin) || japaneseEra.equalsIgnoreCase(showaKanji)) {
                yearsArr = context.getResources().getStringArray(R.array.showa_years);
            } else if (japaneseEra.equalsIgnoreCase(taishoLatin) || japaneseEra.equalsIgnoreCase(taishoKanji)) {
                yearsArr = context.getResources().getStringArray(R.array.taisho_years);
            } else if (japaneseEra.equalsIgnoreCase(customEra) || japaneseEra.equalsIgnoreCase(seirekiKanji)) {
                // The list holds numeric year strings from minYear to maxYear inclusive. For
                // example, 2015 to 2017 gives three entries, so position p means year minYear + p.
                List<String> yearList = new ArrayList<>();
                for (int i = minYear; i <= maxYear; i++) {
                    yearList.add(String.valueOf(i));
                }
                yearsArr = yearList.toArray(new String[yearList.size()]);
            } else {
                // Reiwa labels count from 2019. Year y is shown as reiwaKanji + (y - 2018) + 年, so
                // 2021 becomes 令和3年. If currentYear is before 2019, the list is empty.
                List<String> yearList = new ArrayList<>();
                for (int i = 2019; i <= this.currentYear; i++) {
                    yearList.add(reiwaKanji + String.valueOf(i - 2018) + "年");
                }
                yearsArr = yearList.toArray(new String[yearList.size()]);
            }
        }else {
            List<String> yearList = new ArrayList<>();
            for (int i = minYear; i <= maxYear; i++) {
                yearList.add(String.valueOf(i));
            }
            yearsArr = yearList.toArray(new String[yearList.size()]);
        }

        // Replacing the adapter triggers a first selection event, which the listener below
        // swallows so that building the list does not count as a user choice.
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, yearsArr);
        yearAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {

                // After the initial event, each year change records the new position and rebuilds
                // the month list. That rebuild clamps pendingMonth into the new list and redraws
                // the grid.
                if (!spinnerYearInit[0]) {
                    selectedYearPosition = position;
                    populateMonthSpinner(true);
                }else {
                    spinnerYearInit[0] = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The year position must be found before setSelection and before the month list is built,
        // because both read selectedYearPosition. If selectedYear is not in the list, the previous
        // position is kept.
        computeYearPosition();
        yearSpinner.setSelection(selectedYearPosition);
        populateMonthSpinner(false);
        return null;
    }
    /**
     * Re-applies the year selection 200 ms later through a Handler on the calling thread's looper.
     * setupCalendar calls it right after building the spinners.
     */
    void reselectYearLater() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                yearSpinner.setSelection(selectedYearPosition);
            }
        }, 200);
    }
    /**
     * Fills monthNumbers with keys 1 to 12, so 1 maps to Jan and 12 maps to Dec.
     */
    private void buildMonthMap(){
        monthNumbers = new HashMap<>();
        for(int idx = 0; idx < 12; ++idx)
            monthNumbers.put(idx + 1, monthAbbreviations[idx]);
    }

    /**
     * Turns a month-spinner position into a 0-based calendar month for the year now selected. Only
     * first years whose list does not start in January need an offset. Callers must have checked
     * that the year spinner has a selection, since the Taisho and Reiwa branches call toString on
     * it directly.
     */
    private int monthForEra(int posInSpinner) {
        int idx = posInSpinner;
        if(japaneseEra.equalsIgnoreCase(heiseiLatin) || japaneseEra.equalsIgnoreCase(heiseiKanji)) {
            // no adjustment
        }else if(japaneseEra.equalsIgnoreCase(meijiLatin) || japaneseEra.equalsIgnoreCase(meijiKanji)){
            // no adjustment
        }
        else if(japaneseEra.equalsIgnoreCase(showaLatin) || japaneseEra.equalsIgnoreCase(showaKanji)){
            // Showa 1 lists only December, so any position maps to month 11.
            if ( yearSpinner.getSelectedItem() != null && yearSpinner.getSelectedItem().toString().equalsIgnoreCase("昭和1年")) {
                idx = 11;
            }
        }
        else if(japaneseEra.equalsIgnoreCase(taishoLatin) || japaneseEra.equalsIgnoreCase(taishoKanji)){
            // Taisho 1 lists July to December, so position 0 becomes month 6. For example,
            // position 2 becomes 8, which is September.
            if (yearSpinner.getSelectedItem().toString().equalsIgnoreCase("大正1年")) {
                idx = idx + 6;
            }
        }
        else if(japaneseEra.equalsIgnoreCase(customEra) || japaneseEra.equalsIgnoreCase(seirekiKanji)){
            // Only the first range-driven year starts late, at minMonth. With minMonth 3, position
            // 0 is April.
            if (yearSpinner.getSelectedItemPosition() == 0) {
                idx = idx + minMonth;
            }
        }
        else {
            // Reiwa 1 lists months from May, so position 0 becomes month 4.
            if (yearSpinner.getSelectedItem().toString().equalsIgnoreCase(reiwaKanji + "1年")) {
                idx = idx + 4 ;
            }
        }
        return idx;
    }


    /**
     * Converts a year-spinner position to a Gregorian year by adding the era's first year. For
     * example, Showa position 20 gives 1946, and a range-driven position p gives minYear + p.
     */
    private int yearForEra(int posInSpinner){
        int ret = 0;
        if(japaneseEra.equalsIgnoreCase(heiseiLatin) || japaneseEra.equalsIgnoreCase(heiseiKanji))
            ret = 1989 + posInSpinner;
        else if(japaneseEra.equalsIgnoreCase(meijiLatin) || japaneseEra.equalsIgnoreCase(meijiKanji))
            ret = 1868 + posInSpinner;
        else if(japaneseEra.equalsIgnoreCase(showaLatin) || japaneseEra.equalsIgnoreCase(showaKanji))
            ret = 1926 + posInSpinner;
        else if(japaneseEra.equalsIgnoreCase(taishoLatin) || japaneseEra.equalsIgnoreCase(taishoKanji))
            ret = 1912 + posInSpinner;
        else if(japaneseEra.equalsIgnoreCase(customEra) || japaneseEra.equalsIgnoreCase(seirekiKanji))
            ret = minYear + posInSpinner;
        else
            ret = 2019 + posInSpinner;
        return ret;
    }
    /**
     * Builds 1-based month labels from startMonth to endMonth inclusive. For example, (7, 12)
     * gives six labels, 7月 through 12月.
     */
    private String[] monthNamesRange(int startMonth, int endMonth){
        List<String> monthList = new ArrayList<>();
        for(int i = startMonth; i <= endMonth; i++){
            monthList.add(i+monthSuffix);
        }
        return monthList.toArray(new String[monthList.size()]);
    }

    /**
     * Rebuilds the month spinner for the year now selected. It limits the first and last year of
     * an era or range to their valid months, restores the position from pendingMonth, and redraws
     * the grid. It always returns null. firstMonth and lastMonth are 0-based in the range-driven
     * branches, but the label ranges in the era branches use 1-based months.
     */
    String[] populateMonthSpinner(boolean add1) {
        //Create an Adapter object for displaying the monthSpinner data
        int firstMonth = 0, lastMonth =11;
        ArrayAdapter<String> monthAdapter;
        // Same one-shot skip as the year spinner: the event caused by setAdapter does not redraw
        // the grid, because the code at the end of this method does that itself.
        boolean[] spinnerInit = new boolean[1];
        spinnerInit[0] = true;
        String[] monthsArray = null;
        // All era branches need a selected year. If there is none, monthsArray stays null and the
        // old adapter is kept.
        if (useJapaneseEra) {
            if (yearSpinner != null && yearSpinner.getSelectedItem() != null) {
                String selectedYear = yearSpinner.getSelectedItem().toString();
                int selectedPos = yearSpinner.getSelectedItemPosition();
                if (japaneseEra.equalsIgnoreCase(heiseiLatin) || japaneseEra.equalsIgnoreCase(heiseiKanji)) {
                    // Heisei 31 ends in April, so only 1月 to 4月 are offered. The year label has to
                    // match the resource string exactly, apart from letter case.
                    if (selectedYear.equalsIgnoreCase("平成31年")) {
                        lastMonth = 4;
                        monthsArray = monthNamesRange(1, lastMonth);
                    } else {
                        monthsArray = monthNamesRange(1, 12);
                    }
                } else if (japaneseEra.equalsIgnoreCase(meijiLatin) || japaneseEra.equalsIgnoreCase(meijiKanji)) {
                    if (selectedYear.equalsIgnoreCase("明治45年")) {
                        lastMonth = 7;
                        monthsArray = monthNamesRange(1, lastMonth);
                    } else {
                        monthsArray = monthNamesRange(1, 12);
                    }
                } else if (japaneseEra.equalsIgnoreCase(showaLatin) || japaneseEra.equalsIgnoreCase(showaKanji)) {
                    // Showa 1 yields a single December entry, and Showa 64 a single January entry.
                    if (selectedYear.equalsIgnoreCase("昭和1年")) {
                        firstMonth = 12;
                        monthsArray = monthNamesRange(12, 12);
                    } else if (selectedYear.equalsIgnoreCase("昭和64年")) {
                        lastMonth = 1;
                        monthsArray = monthNamesRange(1, 1);
                    } else {
                        monthsArray = monthNamesRange(1, 12);
                    }
                } else if (japaneseEra.equalsIgnoreCase(taishoLatin) || japaneseEra.equalsIgnoreCase(taishoKanji)) {
                    // Taisho 1 starts in July, which matches the +6 offset in monthForEra and the
                    // -6 in clampMonthPosition.
                    if (selectedYear.equalsIgnoreCase("大正1年")) {
                        firstMonth = 7;
                        monthsArray = monthNamesRange(7, 12);
                    } else {
                        monthsArray = monthNamesRange(1, 12);
                    }
                } else if (japaneseEra.equalsIgnoreCase(customEra) || japaneseEra.equalsIgnoreCase(seirekiKanji)) {
                    List<String> monthList = new ArrayList<>();
                    if (yearSpinner != null && yearSpinner.getSelectedItem() != null) {
                        selectedYear = yearSpinner.getSelectedItem().toString();
                        selectedPos = yearSpinner.getSelectedItemPosition();
                        // The first range year starts at minMonth and the last ends at maxMonth.
                        // When the list has one year, both limits apply. For example, a range from
                        // May 2020 to August 2020 yields 5月 to 8月.
                        if (selectedPos == 0) {
                            firstMonth = minMonth;
                            if (yearSpinner.getAdapter().getCount() - 1 == selectedPos)
                                lastMonth = maxMonth;
                        } else if (selectedPos == yearSpinner.getAdapter().getCount() - 1) {
                            lastMonth = maxMonth;
                        }
                    }

                    // Labels are the 0-based month plus 1, so firstMonth 0 gives 1月.
                    for (int i = firstMonth; i <= lastMonth; i++) {
                        monthList.add((i + 1) + monthSuffix);
                    }
                    monthsArray = monthList.toArray(new String[monthList.size()]);
                } else {
                    // Reiwa: the last listed year is the current year, so it stops at this month.
                    // Date.getMonth is 0-based, so +1 gives the label. In March (month 2), the
                    // labels are 1月 to 3月.
                    int yearSpinnerMaxPos = yearSpinner.getAdapter().getCount();
                    if (selectedYear.equalsIgnoreCase(reiwaKanji + "1年")) {
                        firstMonth = 5;
                        if (selectedPos != yearSpinnerMaxPos - 1) {
                            monthsArray = monthNamesRange(firstMonth, 12);
                        } else {
                            // Reiwa 1 starts at May. If it is also the last listed year, the list
                            // ends at the current month.
                            int maxMonth = this.calendar.getTime().getMonth();
                            monthsArray = monthNamesRange(firstMonth, maxMonth + 1);
                        }

                    } else {
                        if (selectedPos != yearSpinnerMaxPos - 1) {
                            monthsArray = monthNamesRange(1, 12);
                        } else {
                            int maxMonth = this.calendar.getTime().getMonth();
                            monthsArray = monthNamesRange(1, maxMonth + 1);
                        }
                    }
                }
            }
        }else {
            // Western mode uses the same first and last year limits, shown as English
            // abbreviations indexed by 0-based month.
            List<String> arrayList = new ArrayList<>();
            if (yearSpinner != null && yearSpinner.getSelectedItem() != null) {
                String selectedYear = yearSpinner.getSelectedItem().toString();
                int selectedPos = yearSpinner.getSelectedItemPosition();
                if (selectedPos == 0) {
                    firstMonth = minMonth;
                    if (yearSpinner.getAdapter().getCount() - 1 == selectedPos)
                        lastMonth = maxMonth;
                } else if (selectedPos == yearSpinner.getAdapter().getCount() - 1) {
                    lastMonth = maxMonth;
                }
            }
            // With minMonth 10 on the first year, only Nov and Dec are listed.
            for (int idx = firstMonth; idx <=lastMonth; idx++)
                arrayList.add(monthAbbreviations[idx]);
            monthsArray = arrayList.toArray(new String[arrayList.size()]);
        }

        if (monthsArray!=null){
            monthAdapter = new ArrayAdapter<>(
                    context, android.R.layout.simple_spinner_item, monthsArray);
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monthSpinner.setAdapter(monthAdapter);


            // Each later month pick recomputes selectedMonthPosition from pendingMonth, not from
            // the tapped position. It then redraws the grid, which reads the spinner's own
            // position.
            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    clampMonthPosition();
                    if(!spinnerInit[0]) {
                        refreshGrid();
                    }else{
                        spinnerInit[0] = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // The position is converted from pendingMonth and then capped at the last entry. For
        // example, pendingMonth 11 in Heisei 31, which has four entries, ends on position 3
        // (April).
        clampMonthPosition();
        if (monthSpinner.getAdapter() != null && selectedMonthPosition >= monthSpinner.getAdapter().getCount())
            selectedMonthPosition = monthSpinner.getAdapter().getCount() - 1;
        // The grid is redrawn directly here, because the listener skips the event caused by
        // setAdapter.
        monthSpinner.setSelection(selectedMonthPosition);
        refreshGrid();
        return null;
    }

    /**
     * Maps an English abbreviation, ignoring case, to a 0-based month. Any unmatched text,
     * including Dec, falls to the else branch and gives 11.
     */
    private int parseMonthName(String value){
        if(value.equalsIgnoreCase("Jan")){
            return 0;
        }else if(value.equalsIgnoreCase("Feb")){
            return 1;
        }
        else if(value.equalsIgnoreCase("Mar")){
            return 2;
        }
        else if(value.equalsIgnoreCase("Apr")){
            return 3;
        }
        else if(value.equalsIgnoreCase("May")){
            return 4;
        }
        else if(value.equalsIgnoreCase("Jun")){
            return 5;
        }
        else if(value.equalsIgnoreCase("Jul")){
            return 6;
        }
        else if(value.equalsIgnoreCase("Aug")){
            return 7;
        }
        else if(value.equalsIgnoreCase("Sep")){
            return 8;
        }
        else if(value.equalsIgnoreCase("Oct")){
            return 9;
        }
        else if(value.equalsIgnoreCase("Nov")){
            return 10;
        }
        else{
            // Reached by Dec and by every string not matched above.
            return 11;
        }
    }
    /**
     * Captures today's date, reads the date-format attribute, inflates the layout into this view,
     * and binds the child views. It also wires the prev/next buttons, which move one month across
     * year boundaries by changing spinner selections.
     */
    private void initView(AttributeSet attrs) {
        // Locale ja_JP yields a Gregorian calendar, so YEAR holds a Western year, and the era
        // arithmetic elsewhere is done by hand.
        calendar = Calendar.getInstance(Locale.JAPAN);
        final Calendar rightNow = (Calendar) calendar.clone();
        currentYear = rightNow.get(Calendar.YEAR);
        currentMonth = rightNow.get(Calendar.MONTH);
        currentDay = rightNow.get(Calendar.DAY_OF_MONTH);
        loadDateFormat(attrs);
        buildMonthMap();

        // The layout is inflated with this view as parent and attached, so the findViewById calls
        // below search this view's own children.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.calendar_view, this);

        headerLayout = (LinearLayout) findViewById(R.id.calendar_header);
        calendarGrid = (GridView) findViewById(R.id.calendar_grid);
        dateDisplay = (TextView) findViewById(R.id.calendar_date_display);
        sunHeader = (TextView) findViewById(R.id.sun);
        monHeader = (TextView) findViewById(R.id.mon);
        tueHeader = (TextView) findViewById(R.id.tue);
        wedHeader = (TextView) findViewById(R.id.wed);
        thuHeader = (TextView) findViewById(R.id.thu);
        friHeader = (TextView) findViewById(R.id.fri);
        satHeader = (TextView) findViewById(R.id.sat);
        yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
        nextButton = (ImageView) findViewById(R.id.calendar_next_button);
        prevButton = (ImageView) findViewById(R.id.calendar_prev_button);

        // Next: moves the month forward. At the last month it moves to the first month of the next
        // year. At the last month of the last year it does nothing.
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(yearSpinner.getSelectedItem()!=null){
                    int selectedMonthPosition = monthSpinner.getSelectedItemPosition();
                    int totalMonths = monthSpinner.getAdapter().getCount();

                    int selectedYearPosition = yearSpinner.getSelectedItemPosition();
                    int totalYears = yearSpinner.getAdapter().getCount();

                    // The local variables shadow the fields of the same names, so the fields
                    // change only through the spinner listeners.
                    if(selectedMonthPosition == totalMonths - 1){
                        if(selectedYearPosition != totalYears -1){
                            // pendingMonth 0 is set before the year changes. The year listener
                            // rebuilds the months and clamps this to the first listed month, even
                            // for a first year that starts late.
                            pendingMonth = 0;
                            yearSpinner.setSelection(selectedYearPosition+1);
                        }
                    }else{
                        monthSpinner.setSelection(selectedMonthPosition+1);
                    }
                }
            }
        });
        // Prev: moves the month back. At the first month it moves to the last month of the
        // previous year, choosing pendingMonth so that clamping lands on that year's final entry.
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(yearSpinner.getSelectedItem()!=null){
                    int selectedMonthPosition = monthSpinner.getSelectedItemPosition();
                    int totalMonths = monthSpinner.getAdapter().getCount();

                    int selectedYearPosition = yearSpinner.getSelectedItemPosition();
                    int totalYears = yearSpinner.getAdapter().getCount();

                    // Nothing happens at the first month of the first year.
                    if(selectedMonthPosition == 0){
                        if(selectedYearPosition != 0){
                            // month to show after moving back to the previous year
                            if (useJapaneseEra) {
                                if(japaneseEra.equalsIgnoreCase(heiseiLatin) || japaneseEra.equalsIgnoreCase(heiseiKanji)) {
                                    // When moving to position 0, the value is 11 - minMonth. For
                                    // any other year it is 11, which populateMonthSpinner caps to
                                    // the list's last entry.
                                    pendingMonth =  selectedYearPosition == 1? 11 - minMonth:11 ;
                                }else if(japaneseEra.equalsIgnoreCase(meijiLatin) || japaneseEra.equalsIgnoreCase(meijiKanji)){
                                    pendingMonth =  selectedYearPosition == 1? 11 - minMonth:11 ;
                                }else if(japaneseEra.equalsIgnoreCase(showaLatin) || japaneseEra.equalsIgnoreCase(showaKanji)){
                                    // Moving back to Showa 1, which has only December, sets
                                    // pendingMonth 0. Clamping then maps that to position 0.
                                    pendingMonth =  selectedYearPosition == 1? 0:11;
                                }else if(japaneseEra.equalsIgnoreCase(taishoLatin) || japaneseEra.equalsIgnoreCase(taishoKanji)){
                                    pendingMonth = 11;
                                } else if(japaneseEra.equalsIgnoreCase(customEra) || japaneseEra.equalsIgnoreCase(seirekiKanji)){
                                    pendingMonth = 11;
                                }
                                else {
                                    pendingMonth = 11;
                                }
                            }else{
                                pendingMonth = 11;
                            }
                            // Selecting the previous year fires the year listener, which rebuilds
                            // the month list using the pendingMonth set above.
                            yearSpinner.setSelection(selectedYearPosition-1);
                        }
                    }else{


                        monthSpinner.setSelection(selectedMonthPosition-1);
                    }

                }
            }
        });
    }

    /**
     * Reads the first attribute of the CalendarView styleable as the pattern, falling back to the
     * literal text date_format. The TypedArray is recycled in finally, so this happens even if
     * reading throws.
     */
    private void loadDateFormat(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CalendarView);
        try {
            dateFormat = ta.getString(0);
            if (dateFormat == null)
                dateFormat = "date_format";
        } finally {
            ta.recycle();
        }
    }

    /**
     * Converts pendingMonth (a 0-based calendar month) into a month-spinner position, subtracting
     * the first year's month offset when the first year is selected. Values that fall before the
     * first listed month become 0.
     */
    void clampMonthPosition(){
        int ret = -1, yrPosition = getSelectedYearPosition();
        if(useJapaneseEra)
        {
            if (japaneseEra.equalsIgnoreCase(heiseiLatin) || japaneseEra.equalsIgnoreCase(heiseiKanji)) {
                ret = pendingMonth;
            }else if(japaneseEra.equalsIgnoreCase(meijiLatin) || japaneseEra.equalsIgnoreCase(meijiKanji)){
                ret = pendingMonth;
            }else if(japaneseEra.equalsIgnoreCase(showaLatin) || japaneseEra.equalsIgnoreCase(showaKanji)){
                // In Showa 1 only December (11) is listed, so pendingMonth 11 gives 0 and any
                // earlier month also gives 0.
                ret = yrPosition == 0?(pendingMonth < 11 ? 0 : pendingMonth - 11):pendingMonth;
            }
            else if(japaneseEra.equalsIgnoreCase(taishoLatin) || japaneseEra.equalsIgnoreCase(taishoKanji)){
                // In Taisho 1 the list starts at July (6). For example, pendingMonth 9 (October)
                // gives position 3.
                ret = yrPosition == 0?(pendingMonth < 6 ? 0 : pendingMonth - 6):pendingMonth;
            }else if(japaneseEra.equalsIgnoreCase(customEra) || japaneseEra.equalsIgnoreCase(seirekiKanji)){
                ret = pendingMonth;
                if (yrPosition == 0)
                    ret = pendingMonth < minMonth ? 0 : pendingMonth - minMonth;
            }
            else {
                // In Reiwa 1 the list starts at May (4). pendingMonth 6 gives position 2, and
                // January to April give 0.
                if (yrPosition == 0 && pendingMonth < 4){
                    ret = 0;
                }else if (yrPosition == 0){
                    ret = pendingMonth - 4;
                }else{
                    ret = pendingMonth;
                }
            }
        }else{
            // In Western mode with a late-starting first year, a pendingMonth before minMonth
            // returns early and leaves selectedMonthPosition at its previous value.
            if(getSelectedYearPosition() == 0 && minMonth != 0) {
                if( pendingMonth<minMonth)
                    return;
                ret = pendingMonth - minMonth;
            }
            else {
                ret = pendingMonth;
            }
        }
        // The result may exceed the list length. populateMonthSpinner caps it before calling
        // setSelection.
        selectedMonthPosition = ret;
    }
    /**
     * Finds the spinner index of selectedYear for the current era or range. If nothing matches,
     * selectedYearPosition keeps its previous value.
     */
    void computeYearPosition(){
        if(useJapaneseEra)
        {

            if (japaneseEra.equalsIgnoreCase(heiseiLatin) || japaneseEra.equalsIgnoreCase(heiseiKanji)) {
                for (int idx = 0; idx < 31; idx++)
                    if (this.selectedYear == yearForEra(idx)) {
                        selectedYearPosition = idx;
                        return;
                    }
            }else if(japaneseEra.equalsIgnoreCase(meijiLatin) || japaneseEra.equalsIgnoreCase(meijiKanji)){
                for (int idx = 0; idx < 45; idx++)
                    if (this.selectedYear == yearForEra(idx)) {
                        selectedYearPosition = idx;
                        return;
                    }
            }else if(japaneseEra.equalsIgnoreCase(showaLatin) || japaneseEra.equalsIgnoreCase(showaKanji)){
                for (int idx = 0; idx < 64; idx++)
                    if (this.selectedYear == yearForEra(idx)) {
                        selectedYearPosition = idx;
                        return;
                    }
            }
            else if(japaneseEra.equalsIgnoreCase(taishoLatin) || japaneseEra.equalsIgnoreCase(taishoKanji)){
                for (int idx = 0; idx < 15; idx++)
                    if (this.selectedYear == yearForEra(idx)) {
                        selectedYearPosition = idx;
                        return;
                    }
            }
            else if(japaneseEra.equalsIgnoreCase(customEra) || japaneseEra.equalsIgnoreCase(seirekiKanji)){
                // In the range-driven list, the position is simply the year minus minYear. For
                // example, 2017 with minYear 2015 gives 2.
                for (int idx = minYear; idx <= maxYear; idx++)
                    if (this.selectedYear == idx) {
                        selectedYearPosition = idx - minYear;
                        return;
                    }
            }
            else {
                // In the Reiwa list, the position is the year minus 2019.
                for (int idx = 2019; idx <= currentYear; idx++)
                    if (this.selectedYear == idx) {
                        selectedYearPosition = idx - 2019;
                        return;
                    }
            }
        }else{
            // Western mode finds the position with the same minYear offset and returns at the
            // first match.
            List<String> monthList = new ArrayList<>();
            for (int i = minYear; i <= maxYear; i++) {
                monthList.add(String.valueOf(i));
                if(this.selectedYear == i){
                    selectedYearPosition = i - minYear;
                    return;
                }
            }
        }
    }
    /**
     * Builds six weeks of dates, starting on the Sunday on or before the 1st of the month shown in
     * the spinners. It installs them in the grid with a tap handler and sets the date label. If no
     * year is selected, it returns without changing anything.
     */
    private void refreshGrid() {

        SimpleDateFormat sdf;
        if(useJapaneseEra ) {
            List<Date> cells = new ArrayList<>();
            // The clone keeps the field calendar at the moment initView ran. Only this local copy
            // is moved.
            Calendar calendar = (Calendar) this.calendar.clone();
            if(yearSpinner.getSelectedItem()!=null) {
                 String selectedYearStr = yearSpinner.getSelectedItem().toString();
                 int yearSpinnerPosition = yearSpinner.getSelectedItemPosition();

                 int monthSpinnerPosition = monthSpinner.getSelectedItemPosition();
                // The era spinner positions are turned into a Gregorian year and a 0-based month.
                calendar.set(yearForEra(yearSpinnerPosition), monthForEra(monthSpinnerPosition), 1);
                // determine the cell for current month's beginning
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // DAY_OF_WEEK runs from 1 (Sunday) to 7. If the 1st is a Wednesday (4), the offset
                // is 3, so the grid begins three days earlier.
                int monthRowDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                Calendar firstDateInMonth = (Calendar) calendar.clone();
                // The 1st of the month is cloned first, so the adapter can compare each cell's
                // month with the displayed month.
                calendar.add(Calendar.DAY_OF_MONTH, -monthRowDayOffset);
                // 42 cells make 6 rows of 7, which is enough for any month, however it is aligned.
                while (cells.size() < 42) {
                    cells.add(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                CalendarAdapter calendarAdapter;
                calendarAdapter = new CalendarAdapter(getContext(), (ArrayList<Date>) cells, null, firstDateInMonth, useJapaneseEra, japaneseEra);

                calendarGrid.setAdapter(calendarAdapter);
                calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long time) {
                        TextView txt = (TextView) view;

                        // Only black or blue cells accept taps. Grey days outside the month or
                        // range are ignored. The dialog comes from setupCalendar, so taps require
                        // that call to have happened first.
                        if (txt.getCurrentTextColor() == Color.BLACK || txt.getCurrentTextColor() == Color.BLUE) {
                            Date d = (Date) adapterView.getItemAtPosition(position);
                            setSelectedDate(d);
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                return;
            }
            // The pattern comes from loadDateFormat and uses the default locale.
            sdf = new SimpleDateFormat(dateFormat);
        }else {
            List<Date> cells = new ArrayList<>();
            Calendar calendar = (Calendar) this.calendar.clone();
            String selectedYearStr = "";
            if(yearSpinner.getSelectedItem()!=null) {
                selectedYearStr = yearSpinner.getSelectedItem().toString();
            }else {
                return;
            }
            int yearSpinnerPosition = yearSpinner.getSelectedItemPosition();

            int monthSpinnerPosition = monthSpinner.getSelectedItemPosition();

            // In Western mode the month is read back from the label text rather than from the
            // position, because the labels start at minMonth in the first year.
            String monthStr = monthSpinner.getSelectedItem().toString();
            int monthIdx = parseMonthName(monthStr);
            // The year label is a plain number in this mode, so it is parsed directly.
            calendar.set(Integer.parseInt(selectedYearStr), monthIdx, 1);
            // determine the cell for current month's beginning
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            int monthRowDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            Calendar firstDateInMonth = (Calendar) calendar.clone();
            calendar.add(Calendar.DAY_OF_MONTH, -monthRowDayOffset);
            while (cells.size() < 42) {
                cells.add(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            CalendarAdapter calendarAdapter;
            calendarAdapter = new CalendarAdapter(getContext(), (ArrayList<Date>) cells, null, firstDateInMonth,useJapaneseEra,japaneseEra);

            calendarGrid.setAdapter(calendarAdapter);
            calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long time) {
                    TextView txt = (TextView) view;

                    if (txt.getCurrentTextColor() == Color.BLACK || txt.getCurrentTextColor() == Color.BLUE) {
                        Date d = (Date) adapterView.getItemAtPosition(position);
                        setSelectedDate(d);
                        dialog.dismiss();
                    }
                }
            });
            sdf = new SimpleDateFormat(dateFormat);
        }
        // The locals named calendar are scoped to the branches above, so this formats the field,
        // which holds the time captured in initView, and not the month being shown.
        dateDisplay.setText(sdf.format(calendar.getTime()));
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    /**
     * Entry point after construction. It sets day headers for the mode, stores the dialog and the
     * preselected date, then builds the year spinner, which in turn builds the months and the
     * grid. month is 0-based. events is not read here.
     */
    public void setupCalendar(HashSet<Date> events, Dialog dialog, int year, int month, int day) {
        this.dialog = dialog;
        if(useJapaneseEra) {
            sunHeader.setText(context.getResources().getString(R.string.sundayInJapnese));
            monHeader.setText(context.getResources().getString(R.string.mondayInJapnese));
            tueHeader.setText(context.getResources().getString(R.string.tuesdayInJapnese));
            wedHeader.setText(context.getResources().getString(R.string.wednesdayInJapnese));
            thuHeader.setText(context.getResources().getString(R.string.thursdayInJapnese));
            friHeader.setText(context.getResources().getString(R.string.fridayInJapnese));
            satHeader.setText(context.getResources().getString(R.string.saturdayInJapnese));
        }else{
            sunHeader.setText("SUN");
            monHeader.setText("MON");
            tueHeader.setText("TUE");
            wedHeader.setText("WED");
            thuHeader.setText("THU");
            friHeader.setText("FRI");
            satHeader.setText("SAT");
        }
        // These values must be set before getYearSpinnerData, because computeYearPosition and
        // clampMonthPosition read them.
        this.selectedYear = year;
        this.pendingMonth = month;
        this.selectedMonth = month;
        this.selectedDay = day;
        // The color resource is resolved through the view's own resources.
        headerLayout.setBackgroundColor(getResources().getColor(R.color.winter));
        getYearSpinnerData();
        // The year position is applied again after 200 ms, once the first selection event has been
        // consumed.
        reselectYearLater();
    }

    /**
     * Computes the max range (maxYear, maxMonth, maxDay) from the given input.
     *
     * @param input - maxRange
     */
    public void setMaxRange(String resume, String input, boolean isDateFormat, boolean workStartDate, Calendar calculatedStartDate, String startDate) {
        // Codes for input: null means 50 years from today; -3 means the date parsed from
        // startDate; -2 means today. Other negatives leave the bounds unchanged, and so does -3
        // with a null startDate. With isDateFormat, the input is a year whose month and day are
        // today's. Otherwise the input is a count of months (when workStartDate) or days added to
        // calculatedStartDate, which is changed in place. For example, 6 months from 2020-01-10
        // gives 2020-07-10.
        try {
            if (input == null) {
                this.maxYear = currentYear + 50;
                this.maxMonth = currentMonth;
                this.maxDay = currentDay;
            } else if (Integer.parseInt(input) == -3 && startDate != null) {
                // Starts at now, so a startDate without a separator, or with only one part, gives
                // today as the bound.
                Calendar calendar = Calendar.getInstance();
                if (startDate != null && (startDate.contains("/") || startDate.contains("-"))) {
                    // The separator is / if present, otherwise -. The inner empty-string choice is
                    // unreachable, because the outer condition already requires one of the two.
                    String[] date = startDate.trim().split((startDate.contains("/") ? "/" : (startDate.contains("-") ? "-" : "")));
                    // year first or day first
                    if (date.length > 1) {
                        int year = 0;
                        int month = 0;
                        int day = 0;
                        // A first part longer than two characters is read as year-month-day,
                        // otherwise as day-month-year. Both 2020/04/15 and 15-04-2020 give year
                        // 2020, month 3 and day 15, with the month made 0-based.
                        if (date[0].length() > 2) {
                            year = Integer.parseInt(date[0]);
                            month = Integer.parseInt(date[1]) - 1;
                            day = Integer.parseInt(date[2]);
                        } else {
                            year = Integer.parseInt(date[2]);
                            month = Integer.parseInt(date[1]) - 1;
                            day = Integer.parseInt(date[0]);
                        }
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                    }
                }
                // Values are read back through Calendar, so out-of-range parts roll over. Day 31
                // in April, for example, becomes May 1.
                this.maxYear = calendar.get(Calendar.YEAR);
                this.maxMonth = calendar.get(Calendar.MONTH);
                this.maxDay = calendar.get(Calendar.DAY_OF_MONTH);
            } else if (Integer.parseInt(input) == -2) {
                this.maxYear = currentYear;
                this.maxMonth = currentMonth;
                this.maxDay = currentDay;
            } else if (Integer.parseInt(input) <= -1) {
                // Reached for -1, for other negatives below -3, and for -3 when startDate is null,
                // so the previous bounds stay.
                return;
            } else if (isDateFormat) {
                // With isDateFormat the input is a year. For example, 2030 gives 2030 with today's
                // month and day.
                this.maxYear = Integer.parseInt(input);
                this.maxMonth = currentMonth;
                this.maxDay = currentDay;
            } else {
                // A count such as 10 with workStartDate false moves calculatedStartDate 10 days
                // forward. The caller's Calendar object is changed.
                calculatedStartDate.add((workStartDate ? Calendar.MONTH : Calendar.DAY_OF_MONTH), Integer.parseInt(input));
                this.maxYear = calculatedStartDate.get(Calendar.YEAR);
                this.maxMonth = calculatedStartDate.get(Calendar.MONTH);
                this.maxDay = calculatedStartDate.get(Calendar.DAY_OF_MONTH);
            }
        }catch (Exception e){
            // Parse errors, or a null calculatedStartDate, are logged and swallowed. Bounds
            // assigned before the failure keep their new values.
            Logger.log("setMaxRange",e.getMessage());
        }
    }

    /**
     * Computes the min range (minYear, minMonth, minDay) from the given input.
     *
     * @param input - minRange
     */
    public void setMinRange(String input, boolean isDateFormat, boolean workStartDate, Calendar calculatedStartDate, String startDate) {
        // Has no try/catch, so a null or non-numeric input throws to the caller. The codes are the
        // same as in setMaxRange, except that counts are subtracted, and any other value takes
        // calculatedStartDate unchanged.
        if (Integer.parseInt(input) == -3 && startDate!=null) {
            Calendar calendar = Calendar.getInstance();
            if (startDate != null && (startDate.contains("/") || startDate.contains("-"))) {
                // Uses the same year-first or day-first parsing as setMaxRange. For example,
                // 01/02/2020 gives day 1, month 1 (February) and year 2020.
                String[] date = startDate.trim().split((startDate.contains("/") ? "/" : (startDate.contains("-") ? "-" : "")));
                // year first or day first
                if (date.length > 1) {
                    int year = 0;
                    int month = 0;
                    int day = 0;
                    if (date[0].length() > 2) {
                        year = Integer.parseInt(date[0]);
                        month = Integer.parseInt(date[1]) - 1;
                        day = Integer.parseInt(date[2]);
                    } else {
                        year = Integer.parseInt(date[2]);
                        month = Integer.parseInt(date[1]) - 1;
                        day = Integer.parseInt(date[0]);
                    }
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                }
            }
            // The bound is read from the Calendar, so invalid parts roll over in the same way as
            // in setMaxRange.
            this.minYear = calendar.get(Calendar.YEAR);
            this.minMonth = calendar.get(Calendar.MONTH);
            this.minDay = calendar.get(Calendar.DAY_OF_MONTH);
        }else if (Integer.parseInt(input) == -2) {
            this.minYear = currentYear;
            this.minMonth = currentMonth;
            this.minDay = currentDay;
        } else if (Integer.parseInt(input) > -1) {
            // A year input sets the minimum to January 1 of that year.
            if (isDateFormat) {
                this.minYear = Integer.parseInt(input);
                this.minMonth = 0;
                this.minDay = 1;
                return;
            }
            // Goes back from calculatedStartDate and changes it in place. For example, 30 days
            // before 2020-03-15 is 2020-02-14, since 2020 has February 29.
            calculatedStartDate.add((workStartDate ? Calendar.MONTH : Calendar.DAY_OF_MONTH), -Integer.parseInt(input));
            this.minYear = calculatedStartDate.get(Calendar.YEAR);
            this.minMonth = calculatedStartDate.get(Calendar.MONTH);
            this.minDay = calculatedStartDate.get(Calendar.DAY_OF_MONTH);
            return;
        }
        // Reached for -1, other negatives and -3 with a null startDate. The minimum becomes
        // calculatedStartDate as given, which must then be non-null.
        this.minYear = calculatedStartDate.get(Calendar.YEAR);
        this.minMonth = calculatedStartDate.get(Calendar.MONTH);
        this.minDay = calculatedStartDate.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Display dates correctly in grid
     */
    private class CalendarAdapter extends ArrayAdapter<Date> {
        // for view inflation
        private LayoutInflater inflater;
        /**
         * The 1st of the displayed month. Only its MONTH is used, to tell in-month cells from the
         * spill-over days of the neighbouring months.
         */
        private Calendar displayedCalendar;
        private boolean japaneseMode;
        private String era;

        /**
         * eventDays is not stored. era is kept separately from the outer field, so a grid keeps
         * the era it was built with.
         */
        public CalendarAdapter(Context context, ArrayList<Date> days,
                               HashSet<Date> eventDays, Calendar displayedCalendar, boolean japaneseMode, String japaneseEra) {
            super(context, R.layout.control_calendar_day, days);
            inflater = LayoutInflater.from(context);
            this.displayedCalendar = displayedCalendar;
            this.japaneseMode = japaneseMode;
            this.era = japaneseEra;

        }

        /**
         * Sets each cell's text to its day number and its color to black (selectable) or grey
         * (not). The preselected date is always blue. Because the grid's tap handler tests these
         * colors, this color choice decides which days can be picked.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // day in question
            Date date = getItem(position);
            // Calendar.getInstance uses the default locale and time zone to split the cell's Date
            // into day, month and year.
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(date);
            int day = currentCal.get(Calendar.DAY_OF_MONTH);
            int month = currentCal.get(Calendar.MONTH);
            int year = currentCal.get(Calendar.YEAR);
            int displayedMonth = displayedCalendar.get(Calendar.MONTH);

            // inflate item if it does not exist yet
            View view = convertView;
            // Recycled views are reused, so the background and typeface are reset on each call to
            // avoid carrying another day's styling.
            if (view == null)
                view = inflater.inflate(R.layout.control_calendar_day, parent, false);

            // clear styling
            view.setBackgroundResource(0);
            TextView tv = (TextView) view;
            tv.setTypeface(null, Typeface.NORMAL);

            // grey out days outside the displayed month or outside the era / range
            if (japaneseMode) {
                if(era.equalsIgnoreCase(heiseiLatin) || era.equalsIgnoreCase(heiseiKanji)) {
                    // Heisei began on January 8, 1989, so the first seven days of that January are
                    // greyed. The April 2019 test applies only to days after the 30th.
                    if ((month == 0 && day < 8 && year == 1989) || (month == 3 && day > 30 && year == 2019)){
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }else if (month == displayedMonth) {
                        ((TextView) view).setTextColor(Color.BLACK);
                    } else {
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }
                }else if(era.equalsIgnoreCase(meijiLatin) || era.equalsIgnoreCase(meijiKanji)){
                    // Days of July 1912 after the 29th are greyed, even while Meiji is being
                    // shown.
                    if ((month == 6 && day > 29 && year == 1912)){
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }else if (month == displayedMonth) {
                        ((TextView) view).setTextColor(Color.BLACK);
                    } else {
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }
                }else if(era.equalsIgnoreCase(showaLatin) || era.equalsIgnoreCase(showaKanji)){
                    // Showa days before December 25, 1926 and after January 7, 1989 are greyed.
                    if ((month == 11 && day < 25 && year == 1926) || (month == 0 && day > 7 && year == 1989)){
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }else if (month == displayedMonth) {
                        ((TextView) view).setTextColor(Color.BLACK);
                    } else {
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }
                }
                else if(era.equalsIgnoreCase(taishoLatin) || era.equalsIgnoreCase(taishoKanji)){
                    // Taisho days before July 30, 1912 and after December 24, 1926 are greyed.
                    if ((month == 6 && day < 30 && year == 1912) || (month == 11 && day > 24 && year == 1926)){
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }else if (month == displayedMonth) {
                        ((TextView) view).setTextColor(Color.BLACK);
                    } else {
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }
                }else if(era.equalsIgnoreCase(customEra) || era.equalsIgnoreCase(seirekiKanji)){
                    // For the range-driven list, an in-month day is grey only if it falls before
                    // minDay in the minimum month, or after maxDay in the maximum month.
                    if( month == displayedMonth){
                        if(minYear == year && minMonth == month && day < minDay){
                            ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                        }else if(maxYear == year && maxMonth == month && day > maxDay){
                            ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                        }
                        else {
                            ((TextView) view).setTextColor(Color.BLACK);
                        }
                    }else{
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }
                }
                else {
                    // The unqualified calendar here is the outer field (today at init), so Reiwa
                    // days after today in the current month are greyed.
                    if ((month == calendar.get(Calendar.MONTH) && day > calendar.get(Calendar.DAY_OF_MONTH) && year == calendar.get(Calendar.YEAR))){
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }else if (month == displayedMonth) {
                        ((TextView) view).setTextColor(Color.BLACK);
                    } else {
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }
                }
            } else {
                // Western mode uses the same min and max day test as the range-driven era list.
                if( month == displayedMonth){
                    if(minYear == year && minMonth == month && day < minDay){
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }else if(maxYear == year && maxMonth == month && day > maxDay){
                        ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                    }
                    else {
                        ((TextView) view).setTextColor(Color.BLACK);
                    }
                }else{
                    ((TextView) view).setTextColor(getResources().getColor(R.color.greyed_out));
                }
            }
            // set text
            ((TextView) view).setText(String.valueOf(date.getDate()));
            // The blue is applied after the range coloring, so the preselected day is marked, and
            // accepts taps, even if it would otherwise be grey.
            if (selectedYear == year && selectedMonth == month && selectedDay == day) {
                ((TextView) view).setTextColor(Color.BLUE);
            }
            // The same view is returned whether it was inflated or reused.
            return view;
        }
    }
}
