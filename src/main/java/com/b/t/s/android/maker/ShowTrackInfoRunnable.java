package com.b.t.s.android.maker;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio458560 outer;

    private final AudioItem item;

	ShowTrackInfoRunnable(Audio458560 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only the item's own title and description are shown; the other fields are cleared so
		// values from a previous track do not remain.
		// Replace the loading dialog with the track info dialog
		this.outer.removeDialog(Audio458560.DIALOG_PROGRESS);
		this.outer.dismissLoadingState();
		this.outer.prepareTrackInfoDialog();
		this.outer.infoTitle = item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = item.description;
		// Called after the fields are set, because the dialog was prepared before they changed.
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio458560.DIALOG_TRACK_INFO);
	}
}
