package com.renrovel.mobterminal;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.HashMap;

public class rides_map_activity extends AppCompatActivity implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {

	double iconKeyBearing90To135;
	double iconKeyBearing45To90;
	double iconKeyBearing135To180;
	double iconKeyBearing180To225;
	double iconKeyBearing225To270;
	double iconKeyStart;
	private int iconKeyBearing0To45;
	double iconKeyPause;

	Marker currentMarker; // current (selected) marker

	String lastIconKey;  // Icon key of last marker

	HashMap<String, Bitmap> iconBitmaps;  //<icon key, Bitmap>
	int iconKeyBearing315To360;
	double iconKeyBearing270To315;
	int iconKeyStopped;

	// Moves the current marker to the ride point at the given index and picks its icon by movement direction
	static void updateCurrentMarker(rides_map_activity activity, int index) {
		// Needs a marker and at least two ride points; an index past the end does nothing and the
		// marker stays where it was.
		if (activity.currentMarker != null
				&& rides_map_activity.ridePoints != null
				&& rides_map_activity.ridePoints.size() >= 2
				&& index < rides_map_activity.ridePoints.size()) {
			MapModels.RidePoint point = rides_map_activity.ridePoints.get(index);
			activity.currentMarker.setPosition(new LatLng(point.latitude, point.longitude));
			// Pause is the default whenever no direction can be worked out.
			String iconKey = MarkerIconKeys.keyPause;
			// Direction is picked only when a following point exists, so the last point of the
			// ride always keeps the pause icon.
			if (rides_map_activity.ridePoints != null
					&& rides_map_activity.ridePoints.size() > 2
					&& index < rides_map_activity.ridePoints.size()
					&& index + 1 < rides_map_activity.ridePoints.size()) {
				MapModels.RidePoint current = rides_map_activity.ridePoints.get(index);
				MapModels.RidePoint previous = null;
				if (index > 0) {
					previous = rides_map_activity.ridePoints.get(index - 1);
				}
				if (current.status == 1) {
					if (previous != null && (current.latitude != previous.latitude
							|| current.longitude != previous.longitude)) {
						// The bearing is taken from the current point to the previous one, not in
						// the direction of travel.
						int bearing = MapUtils.bearing(new LatLng(current.latitude, current.longitude),
								new LatLng(previous.latitude, previous.longitude));
						if (bearing >= 0 && bearing < 45) {
							iconKey = MarkerIconKeys.keyBearing0To45;
						} else if (bearing >= 45 && bearing < 90) {
							iconKey = MarkerIconKeys.keyBearing45To90;
						} else if (bearing >= 90 && bearing < 135) {
							iconKey = MarkerIconKeys.keyBearing90To135;
						} else if (bearing >= 135 && bearing < 180) {
							iconKey = MarkerIconKeys.keyBearing135To180;
						} else if (bearing >= 180 && bearing < 225) {
							iconKey = MarkerIconKeys.keyBearing180To225;
						} else if (bearing >= 225 && bearing < 270) {
							iconKey = MarkerIconKeys.keyBearing225To270;
						} else if (bearing >= 270 && bearing < 315) {
							iconKey = MarkerIconKeys.keyBearing270To315;
						} else if (bearing >= 315 && bearing <= 360) {
							iconKey = MarkerIconKeys.keyBearing315To360;
						} else {
							// A bearing outside 0 to 360 keeps the previously shown icon instead
							// of switching.
							iconKey = activity.lastIconKey;
						}
					} else {
						// Status 1 with no earlier point, or with the same coordinates as the
						// previous point, counts as a pause.
						iconKey = MarkerIconKeys.keyPause;
					}
				} else if (current.status == 0) {
					iconKey = MarkerIconKeys.keyStopped;
				}
			}
			// The icon is only replaced when the key changes, so repeated points with the same
			// direction don't rebuild the descriptor; lastIconKey is updated only after a
			// descriptor is actually set.
			if (!iconKey.equals(activity.lastIconKey)) {
				BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(iconKey));
				if (descriptor != null) {
					activity.currentMarker.setIcon(descriptor);
					activity.lastIconKey = iconKey;
				}
			}
		}
	}
}
