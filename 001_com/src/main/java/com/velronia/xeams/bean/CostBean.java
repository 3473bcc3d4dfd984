/*
 * Adapts a pricing item for display by adding a program id prefix, a default value and
 * dollar-formatted prices.
 */
package com.velronia.xeams.bean;

import pricing.PricingItem;

public class CostBean extends PricingItem {
	
	private String progId;
	private String defaultValue;
	
	/**
	 * Copies the item's values into this object's inherited fields; progId and defaultValue stay
	 * null until they are set.
	 */
	public CostBean(PricingItem item) {
		this.discount = item.getDiscount();
		this.id = item.getId();
		this.multiplier = item.getMultiplier();
		this.packageName = item.getPackageName();
		this.unitCost = item.getUnitCost();
		this.hint = item.getHint();
	}

	/**
	 * This is plain concatenation, so an unset progId gives a value that starts with "null".
	 */
	public String getCompleteId()
	{
		return progId + getId();
	}
	
	public String getDefaultValue() {
		return defaultValue==null?"0":defaultValue;
	}
	
	public String getDiscountAsString()
	{
		// The int cast drops any fraction before the percent sign is added.
		return ((int)discount) + "%";
	}
	
	public String getFormattedHint()
	{
		if ( hint != null && !hint.isEmpty() )
		{
			return "(" + "<a href='http://web.vendor.example/Branding-Info.htm' target='_blank'>" + hint + "</a>)";
		}
		return "";
	}
	
	@Override
	public String getPriceWithDiscountAsString()
	{
		return "$" + super.getPriceWithDiscountAsString();
	}

	public String getProgId() {
		return progId;
	}
	
	@Override
	public String getSavingsAsString()
	{
		return "$" + super.getSavingsAsString();
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setProgId(String progId) {
		this.progId = progId;
	}

}
