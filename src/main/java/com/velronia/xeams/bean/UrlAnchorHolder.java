package com.velronia.xeams.bean;

/**
 * Holds information about an Anchor tag contained in a html. 
 *
 */
public class UrlAnchorHolder {
	private String label;
	private String url;
	private boolean selected;
	private String category = "";
	
	public UrlAnchorHolder(String label, String url, boolean selected){
		this.label = label;
		this.url = url;
		this.selected = selected;
	}
	
	/**
	 * @param category
	 * @param label
	 * @param url
	 * @param selected
	 */
	public UrlAnchorHolder(String category, String label, String url, boolean selected)
	{
		this.category = category;
		this.label = label;
		this.url = url;
		this.selected = selected;
	}
	
	public boolean equals(Object obj){
		if (obj instanceof UrlAnchorHolder){
			return this.toString().equals(obj.toString());
		}
		return false;
	}
	
	public void setLabel(String s){
		this.label = s;
	}
	
	public void setUrl(String s){
		this.url = s;
	}
	
	public void setSelected(boolean b){
		this.selected = b;
	}
	
	public String getLabel(){
		return this.label;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	public boolean isSelected(){
		return this.selected;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}
	
	/**
	 * Returns the label and the category, separated by a dash
	 */
	public String toString(){
		return label + "-" + category;
	}
	
}
