/*
 * Contract shared by the blurry readers: decode a luminance source under optional hints, or throw
 * NotFoundException.
 */
package cn.albetra.sora;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import java.util.Map;

public interface BlurryReader {
	
	public abstract Result decode(LuminanceSource source, Map hints)
			throws NotFoundException;
}
