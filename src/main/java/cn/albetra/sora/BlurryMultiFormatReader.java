/*
 * Picks decoding readers from a hint map and runs a decode through them. decode installs the given
 * hints and rebuilds the reader list on every call. decodeWithState reuses the readers from the
 * last setHints call and builds the default set only when none exist yet. Both paths end in
 * decodeInternal, which passes the source and the stored hints to the first reader in the list.
 */
package cn.albetra.sora;

import cn.albetra.sora.oned.BlurryMultiFormatOneDReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class BlurryMultiFormatReader implements BlurryReader {

	private Map mHints;
	private Collection mReaders;

	@Override
	public final Result decode(LuminanceSource source, Map hints)
			throws NotFoundException {
		setHints(hints);
		return decodeInternal(source);
	}

	public final Result decodeWithState(LuminanceSource source)
			throws NotFoundException {
		if (mReaders == null) {
			setHints(null);
		}
		return decodeInternal(source);
	}

	/**
	 * Null hints or a missing POSSIBLE_FORMATS enable the one-dimensional reader. A format list
	 * enables it only when it contains EAN_13, otherwise no reader is set.
	 */
	public final void setHints(Map hints) {
		mHints = hints;
		mReaders = new ArrayList();
		Collection formats = hints == null ? null
				: (Collection) hints.get(DecodeHintType.POSSIBLE_FORMATS);
		if (formats != null) {
			if (formats.contains(BarcodeFormat.EAN_13)) {
				mReaders.add(new BlurryMultiFormatOneDReader());
			}
		} else {
			mReaders.add(new BlurryMultiFormatOneDReader());
		}
	}

	/**
	 * The loop returns or throws from the first reader, so later readers are never reached. An
	 * empty list, as when POSSIBLE_FORMATS omits EAN_13, throws NotFoundException.
	 */
	private Result decodeInternal(LuminanceSource source)
			throws NotFoundException {
		Iterator iterator = mReaders.iterator();
		while (iterator.hasNext()) {
			BlurryReader reader = (BlurryReader) iterator.next();
			return reader.decode(source, mHints);
		}
		throw NotFoundException.getNotFoundInstance();
	}
}
