package com.jalrora.cas.lovec;

/**
 * One sprite of a texture atlas list: the drawable that holds it, its name and its pixel
 * rectangle inside that drawable.
 */
public class TextureItem {
	public int texResId;
	public String n;
	/**
	 * The pixel position x, y and size w by h within the drawable.
	 */
	public int x, y, w, h;
}
