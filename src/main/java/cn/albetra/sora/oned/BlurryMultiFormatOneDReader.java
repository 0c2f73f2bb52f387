/*
 * Adapts a native one-dimensional decoder to the BlurryReader contract. It passes the source's
 * luminance matrix and size to BlurryOneDImpReader and maps the returned type code to EAN_13,
 * EAN_8 or UPC_E. It returns a Result only when that format passes the POSSIBLE_FORMATS hint.
 */
package cn.albetra.sora.oned;

import cn.albetra.sora.BlurryReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

public final class BlurryMultiFormatOneDReader implements BlurryReader {

	private BlurryOneDImpReader mReader;

	public BlurryMultiFormatOneDReader() {
		mReader = new BlurryOneDImpReader();
	}

	@Override
	public final Result decode(LuminanceSource source, Map hints)
			throws NotFoundException {

		BcResult nativeResult = mReader.decode(source.getMatrix(),
				source.getWidth(), source.getHeight(), 1);
		
		// 2 means the native decoder succeeded
		if(nativeResult.bcRtnVal == 2) {
			BarcodeFormat format = null;
			boolean isBarcode = true;
			
			// Type codes 1, 4 and 2 map to EAN_13, EAN_8 and UPC_E. Any other code goes on to
			// NotFoundException.
			switch (nativeResult.bcType) {
				case 1:
					format = BarcodeFormat.EAN_13;
					break;
				case 4:
					format = BarcodeFormat.EAN_8;
					break;
				case 2:
					format = BarcodeFormat.UPC_E;
					break;
				default:
					isBarcode = false;
					break;
			}
			
			if(isBarcode) {
				Collection formats = hints == null ? null :
					(Collection) hints.get(DecodeHintType.POSSIBLE_FORMATS);
				
				// Null hints or a missing format list accept any mapped format. The Result carries
				// only the text and the format, with no raw bytes or result points.
				if (formats == null || formats.contains(format)) {
					return new Result(nativeResult.bcText, null, null, format);
				}
			}
		}
		
		throw NotFoundException.getNotFoundInstance();
	}
}
