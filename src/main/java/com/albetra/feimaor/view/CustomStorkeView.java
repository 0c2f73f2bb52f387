/*
 * Draws outlined text by stacking two centred, single-line TextViews that show the same text.
 * strokeText is added first and paints only the glyph outlines in the stroke colour; fillText is
 * added second, so it is drawn on top and fills the glyphs in the text colour. The XML
 * constructors read the text, size, fill colour, stroke colour and stroke width from the
 * CustomStorkeView styleable by index. The setters keep text and size the same on both views,
 * while each colour and the stroke width go to a single view.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.R;

/**
 * 自定义的描边的Text View
 */
public class CustomStorkeView extends RelativeLayout{

    private TextView strokeText;
    private TextView fillText;

    public CustomStorkeView(Context context) {
        super(context);
        initViews(context);
    }

    public CustomStorkeView(final Context context, AttributeSet attrs) {
        // Delegating to the three-argument constructor with defStyle 0 already applies every
        // attribute; the block below reads and applies the same values again.
        this(context, attrs, 0);
        
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomStorkeView); 
        float textSize = ta.getDimension(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())); 
        int textColor = ta.getColor(2, Color.RED);
        int strokeColor = ta.getColor(4, Color.RED);
        float strokeWidth = ta.getDimension(5, 0);
        String text = ta.getString(0);
        ta.recycle();
        
        strokeText.setText(text);
        fillText.setText(text);
        strokeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        strokeText.setTextColor(strokeColor);
        fillText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fillText.setTextColor(textColor);
        
        TextPaint paint = strokeText.getPaint();  //getting a paint and making TextView stroke
        paint.setStyle(Style.STROKE);  
        paint.setStrokeWidth(strokeWidth);
    }

    public CustomStorkeView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
        
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomStorkeView); 
        // Attribute indices are 0 for text, 1 for text size, 2 for fill colour, 4 for stroke
        // colour and 5 for stroke width. getDimension returns pixels, hence the COMPLEX_UNIT_PX
        // sizes below. The size defaults to 12 sp converted to pixels (24 px at a scaled density
        // of 2.0), both colours default to red, and the stroke width defaults to 0.
        float textSize = ta.getDimension(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())); 
        int textColor = ta.getColor(2, Color.RED);
        int strokeColor = ta.getColor(4, Color.RED);
        float strokeWidth = ta.getDimension(5, 0);
        String text = ta.getString(0);
        ta.recycle();
        
        strokeText.setText(text);
        fillText.setText(text);
        strokeText.setTextColor(strokeColor);
        fillText.setTextColor(textColor);
        
        // Only the back view's paint is switched to STROKE, so it shows outlines while the front
        // view stays filled.
        TextPaint paint = strokeText.getPaint();  //getting a paint and making TextView stroke
        paint.setStyle(Style.STROKE);  
        paint.setTextSize(textSize);
        paint.setStrokeWidth(strokeWidth);
        
        strokeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fillText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
    
    /**
     * Both views get the same gravity, single-line and middle-ellipsis settings, so long text is
     * cut in the same place and the outline lines up with the fill.
     */
    private void initViews(final Context context) {
        setGravity(Gravity.CENTER);
        strokeText = new TextView(context);
        fillText = new TextView(context);
        
        strokeText.setGravity(Gravity.CENTER);
        fillText.setGravity(Gravity.CENTER);
        
        strokeText.setSingleLine(true);
        fillText.setSingleLine(true);
        
        strokeText.setMaxLines(1);
        strokeText.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
        fillText.setMaxLines(1);
        fillText.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));

        // Added back to front: the outline view first, then the fill view over it.
        addView(strokeText);
        addView(fillText);
    }

    public void setTextColor(int color) {
        fillText.setTextColor(color);
    }
    
    /**
     * The width is in pixels and is set only on the paint of the outline view.
     */
    public void setStrokeWidth(int width) {
        TextPaint paint = strokeText.getPaint();  //getting a paint and making TextView stroke
        paint.setStyle(Style.STROKE);  
        paint.setStrokeWidth(width);
    }

    public void setStrokeColor(int color) {
        strokeText.setTextColor(color);
    }
    
    /**
     * TextView.setTextSize(float) takes scaled pixels (sp), unlike the pixel sizes set by the
     * constructors.
     */
    public void setTextSize(float size) {
        strokeText.setTextSize(size);
        fillText.setTextSize(size);
    }
    
    public void setText(String text) {
        strokeText.setText(text);
        fillText.setText(text);
    }
}
