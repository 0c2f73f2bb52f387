/*
 * Adapts a native one-dimensional barcode decoder to the ZXing Reader interface. decode takes the
 * luminance matrix from a planar YUV source and passes it to BlurryOneDImpReader. It maps the
 * returned type code to a ZXing format and returns a text-only Result. In every other case it
 * throws NotFoundException.
 */
package cn.albetra.feimaor.barcode.oned;

import cn.albetra.sora.oned.BcResult;
import cn.albetra.sora.oned.BlurryOneDImpReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

/**
 * 一维码(条形码)的读取类
 *     使用 BlurryOneDImpReader 类作为对一维条形码格式支持的读取类
 */
public final class MultiFormatOneDReader implements Reader {

  private BlurryOneDImpReader mReader;
  
  /**
   * @param hints 未使用
   */
  public MultiFormatOneDReader(Map<DecodeHintType,?> hints) {
	  // The hints passed here are ignored; format filtering happens per call in decode.
	  mReader = new BlurryOneDImpReader();
  }

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException {
	  LuminanceSource ls = image.getLuminanceSource();
	  // Only planar YUV luminance sources are decoded; any other source falls through to
	  // NotFoundException.
	  if ( ls instanceof PlanarYUVLuminanceSource ) {
		  final int w = ls.getWidth(), h = ls.getHeight();
		  BcResult br = mReader.decode(ls.getMatrix(), w, h, 1);
		  // A return value of 2 means success; any other value ends in NotFoundException.
		  if ( br.bcRtnVal == 2 ) {
			  BarcodeFormat fmt = null;
			  // Type codes 1, 2 and 4 map to EAN-13, UPC-E and EAN-8; any other code leaves fmt
			  // null and the result is rejected.
			  switch ( br.bcType ) {
			  case 1: 
				  fmt = BarcodeFormat.EAN_13;
				  break;
			  case 2:
				  fmt = BarcodeFormat.UPC_E;
				  break;
			  case 4:
				  fmt = BarcodeFormat.EAN_8;
				  break;
			  }
			  if ( fmt != null ) {
				  // 检查允许的格式
				  final Collection<BarcodeFormat> formats = hints == null ? null : 
					  (Collection<BarcodeFormat>) hints.get(DecodeHintType.POSSIBLE_FORMATS);
				  
				  // 如果指定格式匹配，可返回结果
				  // 如果没有指定格式设置，也可返回结果
				  if ( formats == null || formats.contains(fmt) )
					  return new Result(br.bcText, null, null, fmt);
			  }
		  }
	  }
	  throw NotFoundException.getNotFoundInstance();
  }

  @Override
  public void reset() {
    // It shouldn't be a big deal to have no-op here.
  }


}
