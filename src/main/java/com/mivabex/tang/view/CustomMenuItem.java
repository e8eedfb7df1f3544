package com.mivabex.tang.view;

/**
 * One entry of CustomMenu or CustomPopupMenu. The id becomes the id of the item's view, so the
 * MenuItemCallBack tells the entries apart by v.getId().
 */
public class CustomMenuItem {

	private String title;
	private int id;
	private int iconId;

	public CustomMenuItem(String title, int id) {
		this(title, id, 0, 0);
	}

	/**
	 * The second icon is not kept (CustomPopupMenu passes the same drawable twice): only iconId is
	 * shown.
	 */
	public CustomMenuItem(String title, int id, int iconId, int iconId2) {
		this.title = title;
		this.id = id;
		this.iconId = iconId;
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
