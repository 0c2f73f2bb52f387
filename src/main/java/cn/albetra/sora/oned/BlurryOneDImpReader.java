package cn.albetra.sora.oned;

public final class BlurryOneDImpReader {
	static {
		System.loadLibrary("Sora");
	}

	/**
	 * @param matrix 图像缓存
	 * @param width 图像宽度
	 * @param height 图像高度
	 * @param level 级别，暂时传 1
	 * @return 结构数据，字段：
	 *     bcRtnVal 解析结果，2 表示成功
	 *     bcType 条型码类别
	 *     bcText 条形码内容
	 */
	public native BcResult decode(byte[] matrix, int width, int height, int level);
}
