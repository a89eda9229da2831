/*
 * Passes Shoutcast metadata for one item to the outer activity's track info display and keeps the
 * error text for two error codes.
 */
package com.b.t.s.android.maker;

final class MetadataCallback implements ShoutcastFetchTask.MetadataListener {
    final Audio458560 outer;

	private final AudioItem item;

	MetadataCallback(Audio458560 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info) {
		this.outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorMessage, int status) {
		// Only these two error codes keep the returned text
		switch (status) {
		case ShoutcastFetchTask.ERROR_NOT_A_NUMBER:
		case ShoutcastFetchTask.ERROR_NOT_7_HTML:
			this.outer.lastBadHtml = errorMessage;
			break;

		// Any other status is ignored, so lastBadHtml keeps its earlier value.
		default:
			break;
		}
	}
}
