/*
 * Rebuilds an activity result from a text payload of the form requestCode|||resultCode|||hex,
 * where the hex holds a marshalled Parcel containing an Intent. The result is forwarded to the
 * bridge's onActivityResult.
 */
package com.evvivan.u3d.plugins.facebook;

import android.content.Intent;
import android.os.Parcel;

class IntentRestoreRunnable implements Runnable {
	final FacebookBridge plugin;
	private final String payload;
	IntentRestoreRunnable(FacebookBridge plugin, String payload) {
		this.plugin = plugin;
		this.payload = payload;
	}
	
	@Override
	public void run() {
		int requestCode, resultCode;
		String intentHex;
		String[] parts = payload.split("\\|\\|\\|");
		// A payload with fewer than three parts is dropped without any callback. parseInt runs
		// outside the try, so a non-numeric code throws out of run.
		if (parts != null && parts.length > 2) {
			requestCode = Integer.parseInt(parts[0]);
			resultCode = Integer.parseInt(parts[1]);
			intentHex = parts[2];
			Parcel parcel = null;
			try {
				byte[] parcelBytes = HexUtils.hexToBytes(intentHex);
				if (parcelBytes != null) {
					parcel = Parcel.obtain();
					if (parcel != null) {
						parcel.unmarshall(parcelBytes, 0, parcelBytes.length);
					    // Reading has to start from position 0, because unmarshall leaves the
					    // position at the end of the data.
					    parcel.setDataPosition(0);
	
					    Intent data = (Intent) parcel.readValue(Intent.class.getClassLoader());
					    if (data != null)
					    plugin.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				// The parcel goes back to the pool whether reading succeeded or threw.
				if (parcel != null) parcel.recycle();
			}
		}
	}

}
