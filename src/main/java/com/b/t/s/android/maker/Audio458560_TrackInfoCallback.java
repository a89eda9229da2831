/*
 * Takes the track info looked up for one audio item and fills the outer activity's info fields
 * from it, then replaces the progress dialog with the track info dialog.
 */
package com.b.t.s.android.maker;

final class Audio458560_TrackInfoCallback implements TrackInfoListener {
    final Audio458560 outer;

	private final AudioItem item;

	Audio458560_TrackInfoCallback(Audio458560 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Replace the loading dialog with the track info dialog
		this.outer.removeDialog(Audio458560.DIALOG_PROGRESS);
		this.outer.dismissLoadingState();
		this.outer.infoTitle = this.item.title;
		// A null result still opens the dialog; artist, album and year become empty strings, so an
		// earlier track's values are overwritten.
		if (ti != null) {
			this.outer.infoArtist = ti.artist;
			this.outer.infoAlbum = ti.album;
			this.outer.infoYear = ti.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.item.description;
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(Audio458560.DIALOG_TRACK_INFO);
	}
}
