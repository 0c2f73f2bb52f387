/*
 * Draws wrapped text itself with its own Paint, breaking lines by summing per-character widths
 * against the measured width, with optional extra line spacing and a line limit that ends the last
 * line with "...". The constructor reads styled attributes into the Paint. onMeasure stores the
 * spec width in m_iTextWidth, then initHeight re-runs the same wrapping to count lines for the
 * height. onDraw wraps again and draws each line. Layout and drawing read only `string`, which
 * only SetText assigns.
 */
package com.albetra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;

import java.util.Vector;

/**
 * 自行绘制文本的 TextView，支持行间距与最大行数
 */
public class CustomTextView extends TextView {
	// 单行显示 文本最大宽度
	private int m_iTextWidth;
	/**
	 * Line count times line height plus 2 px; set by initHeight during measure and again by
	 * onDraw.
	 */
	private int m_iTextHeight;
	/**
	 * -1 means no limit, because the line counters start at 1 and never equal -1.
	 */
	private int maxLine = -1;
	private Paint mPaint = null;
	/**
	 * Only SetText assigns this, so text passed to the inherited setText alone is never laid out
	 * or drawn here.
	 */
	private String string = "";
	private float LineSpace = 0; // 行间距
	private int color = 0;
	private int start = 0;
	private int end = 0;
	private int textcolor;
	/**
	 * Compared only with Gravity.CENTER, to center the last drawn line.
	 */
	private int gravity = -1;

	private float density = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().density;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The integer indices below are positions in the xuhwTextView styleable array, so they
		// must follow its declared order.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.xuhwTextView);
		float textsize = typedArray.getDimension(2, 12);
		textcolor = typedArray.getColor(3, 0xffff0000);// 设置字体颜色
		float linespace = typedArray.getDimension(4, 0);// 设置两行间的距离
		// Read as an integer selector for the switch below; 0 and any value outside 1-3 give
		// Typeface.DEFAULT.
		int font = typedArray.getColor(0, 0);// 设置字体样式
		maxLine = typedArray.getInteger(5, -1);

		typedArray.recycle();
		LineSpace = linespace;

		// Pixels go back to dp, then scaleByDensity scales by density and roundHalfUp rounds. At density
		// 2.625, 42 px becomes 16, then 32 + 12 = 44.
		textsize = textsize / density;
		textsize = roundHalfUp(scaleByDensity(textsize));

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(textcolor);
		mPaint.setTextSize(textsize);
		switch (font) {
		case 0:
			mPaint.setTypeface(Typeface.DEFAULT);
			break;
		case 1:
			mPaint.setTypeface(Typeface.SANS_SERIF);
			break;
		case 2:
			mPaint.setTypeface(Typeface.SERIF);
			break;
		case 3:
			mPaint.setTypeface(Typeface.MONOSPACE);

			break;
		default:
			mPaint.setTypeface(Typeface.DEFAULT);
			break;
		}
	}

	/**
	 * super.onDraw is not called, so only these lines are drawn; lines are rebuilt from `string`
	 * on every draw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int iStrWidth = 0;
		int m_iRealLine = 0;
		String text = null;
		int iStrTemp = 0;
		int iStart = 0;
		int x = 0;

		Vector<String> m_String = new Vector<String>();

		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		// top is negative, so descent - top is the full glyph height. Example: top -20.3, descent
		// 5.1 and LineSpace 4.5 give ceil(25.4) + 4 = 30 px per line.
		int m_iFontHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top)
				+ (int) LineSpace;

		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			float[] widths = new float[1];
			String charText = String.valueOf(c);
			mPaint.getTextWidths(charText, widths);
			// A newline closes the current line and is left out of its substring; it counts toward
			// maxLine like a wrapped line.
			if (c == '\n') {
				m_iRealLine++;
				text = string.substring(iStart, i);

				m_String.addElement(text);

				iStart = i + 1;
				iStrWidth = 0;
				if (maxLine == m_iRealLine) {
					break;
				}
			} else {
				iStrWidth += (int) Math.ceil(widths[0]);
				// 如果 当前宽度 大于 单行最大宽度,则换行
				if (iStrWidth > m_iTextWidth) {
					// The character that overflowed is not part of the finished line.
					m_iRealLine++;
					if (maxLine == m_iRealLine) {
						// 达到最大行数，截断末尾字符并加省略号
						iStrTemp = 0;
						// Only the last pass (k = 2) decides the text. With iStart 0 and i 10,
						// text is characters 0-7 plus "...". If i - 2 is before iStart, the rest
						// of the string is kept whole.
						for (int k = 1; k < 3; k++) {
							if (i - k >= iStart) {
								text = string.substring(iStart, i - k) + "...";
								for (int j = 0; j < text.length(); j++) {
									c = text.charAt(j);
									float[] widths1 = new float[1];
									String charText1 = String.valueOf(c);
									mPaint.getTextWidths(charText1, widths1);
									iStrTemp += (int) Math.ceil(widths1[0]);
									if (iStrTemp > m_iTextWidth) {
										break;
									}
								}
							} else {
								text = string.substring(iStart, string.length());
							}
						}

						m_String.addElement(text);

						break;
					} else {
						text = string.substring(iStart, i);

						m_String.addElement(text);

						// i-- makes the loop's i++ revisit the overflowing character as the first
						// character of the new line, with its width counted from zero.
						iStart = i;
						iStrWidth = 0;
						i--;
					}

				} else {
					// 如果 当前行没有输完  但文本已到结尾，则绘制
					if (i == string.length() - 1) {
						// Closes a final line that never overflowed; a string ending in '\n' is
						// closed by the newline branch instead.
						m_iRealLine++;
						text = string.substring(iStart, string.length());
						m_String.addElement(text);
					}
				}
			}
		}
		m_iTextHeight = (m_iRealLine) * m_iFontHeight + 2;

		for (int i = 0; i < m_iRealLine; i++) {
			int lineX = x;
			// iStrWidth still holds the width of the line being built when the loop ended.
			// Example: width 300, iStrWidth 120 gives an x offset of 90.
			if (gravity == Gravity.CENTER && i == (m_iRealLine - 1)) {
				lineX = (int) Math.abs((m_iTextWidth - iStrWidth) / 2) + x;
			}

			// Baseline of line i is (i+1) line heights down, raised by 3 dp; line height 30 and
			// density 2 put the second baseline at 60 - 6 = 54.
			canvas.drawText(m_String.elementAt(i), lineX, (i + 1) * m_iFontHeight
					- 3 * density, mPaint);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The width must be stored before measureHeight, because initHeight wraps against
		// m_iTextWidth.
		int width = measureWidth(widthMeasureSpec);
		m_iTextWidth = width;
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * 测量视图高度
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		// Mode and size are not consulted; the height is always the wrapped text height.
		initHeight();

		result = m_iTextHeight;
		return result;
	}

	/**
	 * Counts lines by the same rules as onDraw without building strings; if the two drift apart,
	 * drawn lines no longer fit the measured height.
	 */
	private void initHeight() {
		// 初始化 高度数据
		m_iTextHeight = 0;

		int line_width = 0;
		int line_count = 0;
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		int m_iFontHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top)
				+ (int) LineSpace;

		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			float[] widths = new float[1];
			String charText = String.valueOf(c);
			mPaint.getTextWidths(charText, widths);
			if (c == '\n') {
				line_count++;
				int iStrTemp = i + 1;
				line_width = 0;
				if (maxLine == line_count) {
					break;
				}
			} else {
				line_width += (int) Math.ceil(widths[0]);
				// 如果 当前宽度 大于 单行最大宽度,则换行
				if (line_width > m_iTextWidth) {
					line_count++;
					if (maxLine == line_count) {
						break;
					}
					line_width = 0;
					// Steps back so the overflowing character starts the next line, as in onDraw.
					i = i - 1;
				} else {
					// 如果 当前行没有输完 但文本已到结尾，则计入一行
					if (i == string.length() - 1) {
						line_count++;
						if (maxLine == line_count) {
							break;
						}
					}
				}
			}
		}
		m_iTextHeight = (line_count) * m_iFontHeight + 2;
	}

	/**
	 * 测量视图宽度
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// The spec size is used whatever the mode.
		result = specSize;
		return result;
	}

	/**
	 * 设置字符串
	 */
	public void SetText(String str) {
		string = str;
		this.setText(str);
	}

	public void SetText(String str, boolean isreplace) {
		// Newlines become spaces only in the drawn copy; the inherited text keeps the original
		// str.
		string = str.replaceAll("\n", " ");
		this.setText(str);
	}

	/**
	 * Multiplies f by the integer part of density plus the fraction rounded up to a quarter. At
	 * density 1.5 the result is 1.5f; at 2.625 it is 2.75f.
	 */
	private float scaleByDensity(float f) {

		int i = (int) (density / 1);
		float i1 = density % 1;
		float f2 = f * i;
		float f3 = f * i;
		if (i1 > 0.0 && i1 <= 0.25) {
			f2 += f / 4;
		} else if (i1 > 0.25 && i1 <= 0.5) {
			f2 += f / 2;
		} else if (i1 > 0.5 && i1 <= 0.75) {
			f2 += f * 3 / 4;
			f3 += f * 3 / 4;
		} else if (i1 > 0.75 && i1 <= 1) {
			f2 += f;
		}
		return f2;
	}

	/**
	 * For non-negative input, .5 rounds up: 2.5 gives 3, 2.49 gives 2.
	 */
	private int roundHalfUp(double num) {
		int inum = (int) num;
		if (num < inum + 0.5) {
			return inum;
		} else {
			return (int) (num + 0.5);
		}
	}

	/**
	 * Nothing is re-measured here; the new limit applies on the next measure and draw.
	 */
	public void setMaxLine(int maxLine) {
		this.maxLine = maxLine;
	}

}
