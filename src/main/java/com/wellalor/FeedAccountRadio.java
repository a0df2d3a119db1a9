package com.wellalor;

/**
 * Process-wide singleton holding the radio stations of the radio list tab: parallel title,
 * stream, picture and item id arrays (the getters return the stored arrays themselves, so callers
 * fill them in place) and the selected station, which MusicPlayerActivity plays.
 */
public class FeedAccountRadio {
	private static FeedAccountRadio ourInstance = new FeedAccountRadio();

	private String[] titleArray = null;
	private String[] streamArray = null;
	private String[] picArray = null;
	private String[] itemIDArray = null;
	private int selectionIndex = 0;

	public static FeedAccountRadio getInstance() {
		return ourInstance;
	}

	private FeedAccountRadio() {
	}

	public String[] getTitleArray() {
		return titleArray;
	}
	public String[] getStreamArray() {
		return streamArray;
	}
	public String[] getPicArray() {
		return picArray;
	}
	public String[] getItemIDArray() {
		return itemIDArray;
	}
	public int getSelectionIndex() {
		return selectionIndex;
	}

	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}
	public void setStreamArray(String[] streamArray) {
		this.streamArray = streamArray;
	}
	public void setPicArray(String[] picArray) {
		this.picArray = picArray;
	}
	public void setItemIDArray(String[] itemIDArray) {
		this.itemIDArray = itemIDArray;
	}
	public void setSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
	}
}
