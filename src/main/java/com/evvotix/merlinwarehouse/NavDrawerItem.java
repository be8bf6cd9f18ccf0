package com.evvotix.merlinwarehouse;

/**
 * One row of the navigation drawer: a heading, the user's name, or an entry with a title and icon.
 * Unset texts are empty, never null, as NavDrawerListAdapter compares them.
 */
public class NavDrawerItem {
	private String Heading = "";
	private String UserName = "";
	private String Title = "";
	private int Icon;

	public static NavDrawerItem heading(String heading) {
		NavDrawerItem item = new NavDrawerItem();
		item.Heading = heading;
		return item;
	}

	public static NavDrawerItem user(String userName) {
		NavDrawerItem item = new NavDrawerItem();
		item.UserName = userName;
		return item;
	}

	public NavDrawerItem() {
	}

	public NavDrawerItem(String Title, int Icon) {
		this.Title = Title;
		this.Icon = Icon;
	}

	public String getHeading() {
		return this.Heading;
	}

	public String getUserName() {
		return this.UserName;
	}

	public String getTitle() {
		return this.Title;
	}

	public int getIcon() {
		return this.Icon;
	}
}
