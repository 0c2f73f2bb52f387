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
	public final Result decode(LuminanceSource source, Map map)
			throws NotFoundException {

		BcResult sciResult = mReader.decode(source.getMatrix(),
				source.getWidth(), source.getHeight(), 1);
		
		// 2 means the native decoder succeeded
		if(sciResult.bcRtnVal == 2) {
			// Stays null unless the type code maps to one of the three formats below.
			BarcodeFormat format = null;
			boolean isBarcode = true;
			
			// Native type codes are mapped to formats; any other code counts as not found.
			switch (sciResult.bcType) {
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
				Collection collection = map == null ? null :
					(Collection) map.get(DecodeHintType.POSSIBLE_FORMATS);
				
				// Without hints any mapped format is accepted; otherwise the format must be listed
				// in POSSIBLE_FORMATS.
				if (collection == null || collection.contains(format)) {
					// The result carries only the text and format, with no raw bytes or result
					// points.
					return new Result(sciResult.bcText, null, null, format);
				}
			}
		}
		
		throw NotFoundException.getNotFoundInstance();
	}
}
