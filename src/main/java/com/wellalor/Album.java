package com.wellalor;

import java.util.ArrayList;
import java.util.List;

/**
 * One photo album of the owner's feed (or the Instagram feed), with its photos.
 * Albums sort newest first by their numeric datetime.
 */
public class Album implements Comparable<Album> {
	public String albumID;
	public String albumName;
	public String albumDesc;
	public String albumDateTime;
	public String albumDefaultImageID;
	public List<Album.Photo> photoList = new ArrayList<Album.Photo>();

	/**
	 * The photo whose id is albumDefaultImageID, or null when none matches.
	 */
	public Album.Photo defaultPhoto() {
		for (Album.Photo photo : photoList) {
			if (photo.photoID != null && photo.photoID.equals(albumDefaultImageID))
				return photo;
		}
		return null;
	}

	@Override
	public int compareTo(Album other) {
		return Long.compare(number(other.albumDateTime), number(albumDateTime));
	}

	/**
	 * A missing or non-numeric value counts as 0.
	 */
	static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * One photo. Photos sort by numeric id, which keeps an Instagram feed in its own order.
	 */
	public static class Photo implements Comparable<Album.Photo> {
		public String photoDir;
		public String photoID;
		public String photoURL;
		public String photoDateTime;
		public String photoTitle;
		public boolean instagramPhoto;

		/**
		 * Instagram photos (and absolute urls) are used as they are; an owner's photo is
		 * "<base><dir>/<url>".
		 */
		public String getFullPhotoURL() {
			if (instagramPhoto || photoURL == null || photoURL.startsWith("http"))
				return photoURL;
			return FeedAccountPhotos.photoBaseURL() + photoDir + "/" + photoURL;
		}

		/**
		 * An owner's thumbnail is "<base><dir>/thumbs/<url>"; other photos have none of their own.
		 */
		public String getThumbURL() {
			if (instagramPhoto || photoURL == null || photoURL.startsWith("http"))
				return photoURL;
			return FeedAccountPhotos.photoBaseURL() + photoDir + "/thumbs/" + photoURL;
		}

		@Override
		public int compareTo(Album.Photo other) {
			return Long.compare(number(photoID), number(other.photoID));
		}
	}
}
