package com.mivabex.tang.view;

/**
 * One entry of CustomMenu or CustomPopupMenu. The id becomes the id of the item's view, so the
 * MenuItemCallBack tells the entries apart by v.getId().
 */
public class CustomMenuItem {

	private String title;
	private int id;
	private int iconId;
	/**
	 * Second icon given by the four-argument constructor (CustomPopupMenu passes the same drawable
	 * twice). Only iconId is shown.
	 */
	private int iconId2;

	public CustomMenuItem(String title, int id) {
		this(title, id, 0, 0);
	}

	public CustomMenuItem(String title, int id, int iconId, int iconId2) {
		this.title = title;
		this.id = id;
		this.iconId = iconId;
		this.iconId2 = iconId2;
	}

	public String getTitle() {
		return title;
	}

	public int getId() {
		return id;
	}

	public int getIconId() {
		return iconId;
	}

}
