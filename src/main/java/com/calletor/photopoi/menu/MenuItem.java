package com.calletor.photopoi.menu;

/**
 * One menu row: an action id, an icon and a label.
 */
public class MenuItem {
	private final int id;
	private final int iconResId;
	private final String label;

	public MenuItem(int id, int iconResId, String label) {
		this.id = id;
		this.iconResId = iconResId;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getLabel() {
		return label;
	}
}
