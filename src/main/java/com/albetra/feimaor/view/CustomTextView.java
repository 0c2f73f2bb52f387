/*
 * Draws its own text with a Paint, wrapping it character by character at the available width and
 * ending it with "..." when a line limit is reached. onMeasure takes maxWidth from the width spec
 * and runs the wrap to count lines for the height. onDraw repeats the wrap over the same text and
 * draws each line, so it relies on an earlier measure. The constructor builds the Paint from
 * styled attributes and rescales the text size by screen density.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.StyleableAttrs;

import java.util.Vector;

public class CustomTextView extends TextView {
    
    /**
     * Wrap width in pixels, taken from the width spec in onMeasure; it is 0 until the first
     * measure.
     */
    private int maxWidth;  
    /**
     * Line limit; the default -1 never equals a line count, which starts at 1, so no limit
     * applies.
     */
    private int maxLines = -1;
    private Paint paint = null;
    /**
     * String that onMeasure and onDraw wrap; setContent and setSingleLineText set it alongside
     * TextView's own text.
     */
    private String text = "";
    private int textColor;
    
    // extra spacing added to the height of each line
    private float padding =0f; 
    private int reservedA = 0;  
    private int reservedB = 0;
    private int reservedC = 0;
    
    private int contentHeight;
    // 获取屏幕密度
    private float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density; 
    public CustomTextView(Context context, AttributeSet attr) {
	super(context, attr);
	TypedArray a = context.obtainStyledAttributes(attr,
		StyleableAttrs.customTextView);
	
	// Values are read by position in StyleableAttrs.customTextView, each with a fallback default.
	float textSize = a.getDimension(3, 12);  
	textColor = a.getColor(4, Color.RED); 
	float padding = a.getDimension(5, 0);  
	int textStyle = a.getColor(1, 0);  
	this.maxLines = a.getInteger(6, -1);
	a.recycle(); 
	
	this.padding = padding;
	// Rebuilds the size from its dp value: the whole part of density multiplies it, and the
	// fractional part is rounded up to a quarter step. Example: 13 px at density 1.3 gives 10,
	// then 10 + 10/2 = 15.
	float _textSize = textSize / density;  
	float _tmp = density % 1;  
	float _tmp_2 = (int)(density / 1);  
	float resultFont = _tmp_2 * _textSize;  
	if(_tmp > 0 && _tmp <= 0.25){  
	    resultFont += _textSize / 4;  
	}else if(_tmp > 0.25 && _tmp <= 0.5){  
	    resultFont += _textSize / 2;  
	}else if(_tmp > 0.5 && _tmp <= 0.75){  
	    resultFont += (3 * _textSize) / 4;  
	}else if(_tmp > 0.75 && _tmp <= 1){  
	    resultFont += _textSize;  
	}

	// Rounds half up, so 15.4 becomes 15 and 15.5 becomes 16.
	if (resultFont < ((int) resultFont) + 0.5) {  
	    textSize = (int) resultFont;  
	} else {  
	    textSize = (int) (resultFont + 0.5);  
	}  
	paint = new Paint();
	paint.setAntiAlias(true);
	paint.setColor(textColor);
	paint.setTextSize(textSize);
	switch (textStyle) {
	    case 0:  
		paint.setTypeface(Typeface.DEFAULT);
		 break;  
	    case 1:  
		 paint.setTypeface(Typeface.SANS_SERIF);
		 break;  
	    case 2:  
		 paint.setTypeface(Typeface.SERIF);
		 break;  
	    case 3:  
		 paint.setTypeface(Typeface.MONOSPACE);
		 break;  
	    default:  
		paint.setTypeface(Typeface.DEFAULT);
		break;  
	}  
    }

    @Override
    protected void onDraw(Canvas canvas) {
	int index = 0; 
	int start = 0; 
	int lineCount = 0; 
	int height = 0; 
	char ch; 
	int count = 0; 
	float width[] = new float[1]; 
	String next; 
	Vector<String> line = new Vector<String>();  
	height = getFontHeight();//get the height of the current text size  
	for (index = 0; index < text.length(); index++) { 
		ch = text.charAt(index); 
		next = String.valueOf(ch);  
		// get width of current char  
		paint.getTextWidths(next, width);  
		// measure if cross a line  
		if (ch == '\n') { 
		    lineCount++;  
		    line.addElement(text.substring(start, index));  
		    if (maxLines == lineCount) {
			break;
		    }
		    start = index;  
		    count = 0;  
		    start++;  
		}else{  
		    count = count + (int) Math.ceil(width[0]);  
		    if (count > maxWidth) { 
			lineCount++;  
			// At the last allowed line the text is cut. Each pass overwrites next, so the kept
			// string comes from i = 2: the text up to two characters before the overflowing one
			// plus "...", or, when that would begin before start, the whole rest of the text.
			// Example: start 0 and index 10 keep characters 0 to 7 and then "...".
			if ( maxLines == lineCount) {
			    count = 0;  
			    next = null;  
			    for (int i = 1; i < 3; i++) {  
				if(index - i >= start){  
				    next = text.substring(start, index - i) + "...";  
				    for (int j = 0; j < next.length(); j++) {  
					ch = next.charAt(j);  
					String c = String.valueOf(ch);  
					paint.getTextWidths(c, width);  
					count = count + (int) Math.ceil(width[0]);  
					if(count > maxWidth){  
					    break;  
					}  
				    }  
				}else{  
				    next = text.substring(start, text.length());  
				}  
			    }  
			    line.addElement(next);  
			    break;  
			}else{  
			    // A single character wider than maxWidth is taken alone, which keeps the line
			    // non-empty and the loop moving forward.
			    if (index == start) {
				index++;
			    }
			    line.addElement(text.substring(start, index));  
			    start = index;  
			    // Steps back so the loop's increment revisits the overflowing character as the
			    // first one of the next line.
			    index--;  
			    count = 0;  
			}  
		    }else{  
			// The last character flushes the remaining run as the final line; text ending in a
			// newline adds no empty line after it.
			if (index == text.length() - 1) {
			    lineCount++;  
			    line.addElement(text.substring(start, text.length()));  
			}  
		    }  
		}  
	    }  
	// Measured contentHeight after calculated  
	contentHeight = (int) (lineCount * height + 2);  
	for (int i = 0; i < lineCount; i++) {  
	    // Baselines sit one line height apart, raised by 3 dp; with height 20 and density 2 the
	    // first baseline is at 14.
	    canvas.drawText(line.elementAt(i), 0, ((i + 1) * height) - 3 * density, paint);  
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
	int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);  
	maxWidth = MeasureSpec.getSize(widthMeasureSpec);  
	int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);  
	int specSize = MeasureSpec.getSize(heightMeasureSpec);  
	contentHeight = 0;  
	int index = 0; 
	int start = 0; 
	int lineCount = 0; 
	int height = 0; 
	char ch; 
	int count = 0; 
	float width[] = new float[1]; 
	String next = null; 
	height = getFontHeight();  
	for (index = 0; index < text.length(); index++) { 
	    ch = text.charAt(index); 
	    next = String.valueOf(ch);  
	    paint.getTextWidths(next, width);  
	    if (ch == '\n') { 
	    	lineCount++;  
	    	if ( maxLines == lineCount) {
	    		break;
	    	}
	    	start = index;  
	    	count = 0;  
	    }else{  
	    	count = count + (int) Math.ceil(width[0]);  
	    	if (count > maxWidth) {  
	    		lineCount++;  
	     		if ( maxLines == lineCount) {
	     			break;
	     		} 
	    	    // The overflowing character moves to the next line unless it overflowed on its
	    	    // own, in which case it stays and the next line starts after it.
	    	    if (count > (int) Math.ceil(width[0])) {
	    	    	index--;  
	    	    }
	    	    start = index;  
	    	    count = 0;  
	    	}else{  
	    	    if (index == text.length() - 1) {
	     			lineCount++;	    	
	     			if ( maxLines == lineCount) {
	     				break;
	     			} 	    			
	    	    }  
	    	}  
	    }  
	}  
	// 所有行的总高度
	contentHeight = (int) (lineCount * height + 2);   
	setMeasuredDimension(maxWidth, contentHeight);  
    }  
    
    /**
     * Line height is the span from top to descent rounded up, plus padding truncated to whole
     * pixels; for example, top -18.5 and descent 4.2 give 23.
     */
    private int getFontHeight() {
	Paint.FontMetrics fm = paint.getFontMetrics();
	return (int) Math.ceil(fm.descent - fm.top) + (int) padding;
    }
    
    public final void setContent(String str) {  
	text = str;  
	setText(str);  
    }  
    public final void setSingleLineText(String str) {  
	// Only the wrapped copy loses its newlines, so the view draws one flowing paragraph while
	// setText still receives the original string.
	text = str.replaceAll("\n", " "); 
	setText(str);  
    } 
    
    public final void setPaintColor(int color){
	paint.setColor(color);
    }
    
    public void setMaxLine(int maxLine){
	this.maxLines = maxLine;
    }
}
