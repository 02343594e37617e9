/*
 * Draws a vertical strip of labels, highlights the one under the finger and reports each newly
 * touched label to a listener. setListData sorts the labels, onDraw stacks them in rows sized by
 * computeItemHeight, and dispatchTouchEvent maps a touch's y back to a row using that same height
 * and the same one-row top offset. Touch handling writes selectedIndex, and onDraw reads it to
 * pick the highlight.
 */
package com.kk.poem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.kk.poem.util.AppInfo;

import java.util.Arrays;
import java.util.Comparator;

public class LetterListView extends View {
    private OnTouchingLetterChangedListener listener;
    /**
     * Default set of 27 labels, used until setListData replaces it.
     */
    private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
                                "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                                "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Index of the highlighted label; -1 means no highlight, and it is reset to -1 on every finger
     * lift or cancelled gesture.
     */
    private int selectedIndex = -1;
    private TextPaint textPaint = new TextPaint();

    public interface OnTouchingLetterChangedListener {
        public void onLetterChanged(String s);
    }

    public LetterListView(Context context) {
        super(context);
    }

    public LetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null, empty or one-label input empties the list and hides the view, so drawing and touch
     * handling take their empty-list exits. Otherwise the caller's own array is stored and sorted
     * in place, so the caller sees it reordered.
     */
    public void setListData(String[] data){
    	if (data == null || data.length <= 1) {
    		this.letters = new String[] {};
    		this.setVisibility(View.GONE);
        } else {
        	this.setVisibility(View.VISIBLE);
        	letters = data;
        	Arrays.sort(letters, new Comparator(){
    			@Override
    			public int compare(Object str1, Object str2) {
    				return compareLabels((String)str1, (String)str2);
    			}
    			// Two fixed two-line labels are pinned to the front, in that order, and all other
    			// labels follow String.compareTo; {"B", second fixed, "A", first fixed} sorts to
    			// {first fixed, second fixed, "A", "B"}.
    			private int compareLabels(String str1, String str2){//the need method for sort data
    				if (str1.equals("\u5c0f\n\u5b66")) {//unicode code for 小学
    					return -1;
    				}else if (str2.equals("\u5c0f\n\u5b66")) {//unicode code for 小学
						return 1;
					}else if (str1.equals("\u521d\n\u4e2d")) {//unicode code for 初中
						return -1;
					}else if (str2.equals("\u521d\n\u4e2d")) {//unicode code for 初中
						return 1;
					}else {//match other characters
						return str1.compareTo(str2);
					}
				}
			});
        	
        	this.invalidate();
        }
        
    }   
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (letters.length == 0) {
            return;
        }

        int width = getWidth();
        int itemHeight = computeItemHeight(letters.length);
        for (int i = 0; i < letters.length ; i++) {
        	// The paint is reset for every label because the highlight branch changes colour and
        	// fake bold; without the reset, every label after the selected one would keep the
        	// highlight.
        	textPaint.setColor(Color.parseColor("#808080"));      	
            textPaint.setTextSize(AppInfo.dpToPx(getContext(), 12));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setAntiAlias(true);
            textPaint.setFakeBoldText(false);

            if (i == selectedIndex) {
            	textPaint.setColor(Color.parseColor("#dd3344"));
                textPaint.setFakeBoldText(true);
            }

            // Centres the text horizontally from the measured width of its first line.
            float x = width/2 - textPaint.measureText(letters[i].split("\n")[0])/2;

            // The 300 px wide StaticLayout breaks at "\n", so a two-line label draws as two
            // stacked lines starting from the same x.
            @SuppressWarnings("deprecation")
			StaticLayout letterLayout = new StaticLayout(letters[i], textPaint, 300, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            canvas.save();
            // The top of label i sits at row i + 1, which leaves the first row empty: with 40 px
            // rows, label 0 starts at y = 40 and label 2 at y = 120.
            canvas.translate(x, itemHeight *i + itemHeight);
            letterLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Rows are 20 dp, or 100 dp when there are fewer than five labels, so the label count drives
     * both drawing and hit-testing.
     */
    private int computeItemHeight(int length) {
        int itemHeight = (int) AppInfo.dpToPx(getContext(), 20);
        if (length < 5) {
            itemHeight *= 5;
        }
        return itemHeight;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (letters.length == 0) {
            return super.dispatchTouchEvent(event);
        }

        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelectedIndex = selectedIndex;
        final OnTouchingLetterChangedListener listener = this.listener;
        final int length = letters.length;
        int itemHeight = computeItemHeight(length);
        // The touch span includes one extra row for the top offset, so row r is label r - 1. For
        // example, with 27 labels at 40 px, viewHeight is 1120, and y = 560 gives index 13.
        final int viewHeight = itemHeight * (length + 1);
        // The top row and a touch above the view give -1; any index outside 0..length-1 is ignored
        // below.
        final int index = (int) (y / viewHeight * (length + 1)) - 1;

        switch (action) {
            // Lifting or cancelling only clears the highlight; the listener is not told.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedIndex = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                // The listener fires only when the row changes and falls inside the labels, so
                // sliding within one row reports it once. With no listener set, nothing is
                // highlighted either.
                if (oldSelectedIndex != index && listener != null) {
                    if (index >= 0 && index < letters.length) {
                        listener.onLetterChanged(letters[index]);
                        selectedIndex = index;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (oldSelectedIndex != index && listener != null) {
                    if (index >= 0 && index < letters.length) {
                        listener.onLetterChanged(letters[index]);
                        selectedIndex = index;
                        invalidate();
                    }
                }
                break;
        }
        // Every event is reported as consumed, so the rest of the gesture keeps arriving here.
        // While labels exist, super.dispatchTouchEvent, and with it onTouchEvent, is never
        // reached.
        return true;
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	//set OnTouchingLetterChangedListener
    public void setOnTouchingLetterChangedListener( OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }
}
