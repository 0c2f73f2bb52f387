/*
 * Adds a shopping-icon string to the inherited recommendation fields and extends equality and
 * hashing to include it.
 */
package com.albetra.entity;

/**
 * 商品列表实体bean
 * 
 */
public class HomeRecommendEntity extends StartRecommendEntity {
	/**
	 * 购物图标
	 */
	private String buyIcon;

	public String getBuyIcon() {
		return buyIcon;
	}

	public void setBuyIcon(String buyIcon) {
		this.buyIcon = buyIcon;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof HomeRecommendEntity))
			return false;
		// Delegates to the superclass first, so the inherited fields must also match before
		// buyIcon is compared null-safely.
		if (!super.equals(o))
			return false;

		HomeRecommendEntity that = (HomeRecommendEntity) o;

		return buyIcon != null ? buyIcon.equals(that.buyIcon)
				: that.buyIcon == null;

	}

	@Override
	public int hashCode() {
		// Starts from super.hashCode() so the hash stays consistent with equals, which also
		// depends on the parent's fields.
		int result = super.hashCode();
		result = 31 * result + (buyIcon != null ? buyIcon.hashCode() : 0);
		return result;
	}
}
