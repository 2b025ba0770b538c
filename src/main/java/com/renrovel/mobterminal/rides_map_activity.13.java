package com.renrovel.mobterminal;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import pl.com.ekotrade.mobterminal.R;

/**
 * Odczyt szczegolowych informacji dla trasy
 */
public class rides_map_activity extends AppCompatActivity 
			implements GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
						OnChartValueSelectedListener, GoogleMap.OnInfoWindowCloseListener,
						GoogleMap.OnMarkerClickListener{
    double routeSliderValue;
    double mapTypeSelection;
    double routeStartValue;
    double routeEndValue;
    double routeScaleValue;
	SeekBar positionSeekBar;
	boolean panelExpanded;

	@Override
	protected void onDestroy() {
		// Drops the route points when the activity is destroyed.
		points = null;
		super.onDestroy();
	}

	@Override
	public void onInfoWindowClose(Marker marker) {
		routeStop = null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		MapModels.MarkerInfo selected = null;
		if (marker != null && cursorPoints != null) {
			for (MapModels.MarkerInfo item : cursorPoints) {
				if (item.marker != null && marker.getId().equals(item.marker.getId())) {
					selected = item;
					break;
				}
			}
		}
		// A marker with index 0, or one not in cursorPoints, returns false so the map keeps its
		// default click handling.
		if (selected == null || selected.index == 0 || selected.marker == null) {
			return false;
		}
		// Remembered until its info window closes, when onInfoWindowClose clears it.
		routeStop = selected;
		// Only the marker whose label is the address determination text starts a ride task, of
		// kind 3, for its time and coordinate.
		if (selected.settings != null && getString(R.string.address_determination).equals(selected.label)) {
			startRideTask(new RideMessageHandler(), 3, selected.settings.elapsedTime, selected.settings.coordinate, null);
		}
		// Returning true consumes the click, so the info window is shown here.
		selected.marker.showInfoWindow();
		return true;
	}

	@Override
	public void onNothingSelected() {
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) {
		// The chart x value is cut to an int to become the slider position; for example 12.7 gives
		// progress 12.
		positionSeekBar.setProgress((int) e.getX());
		dispatchPendingSelection();
	}

	public void openCloseVSliderOnClick(View view) {
		if (panelExpanded) {
			slideBottomPanel(true);
		} else {
			slideBottomPanel(false);
		}
	}

	/**
	 * Dialog ustawien mapy
	 */
	public void rides_MapSettingsOnClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.bFnKpuKAYnvpW0CDUZ3n2gpxTii7bsGtHy3rkMTH3FZqRYq4PylVNXv5Dkfl(getLayoutInflater().inflate(R.layout.rides_map_settings, null));
		builder.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO(R.string.msg_close, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO();
		dlg.show();

		ToggleButton btnMapStandard = (ToggleButton) dlg.findViewById(R.id.rides_map_settings_standard);
		ToggleButton btnMapSat = (ToggleButton) dlg.findViewById(R.id.rides_map_settings_sat);
		// The toggles exist only after show() above inflates the dialog, so findViewById must come
		// after it.
		if (routeFilter.mapTypeSelection == 0) {
			btnMapStandard.setChecked(true);
			btnMapSat.setChecked(false);
		} else {
			btnMapStandard.setChecked(false);
			btnMapSat.setChecked(true);
		}

		btnMapStandard.setOnCheckedChangeListener(new MapTypeToggleListener());
		btnMapSat.setOnCheckedChangeListener(new MapTypeToggleListener());

		SeekBar seekWebControlSpeed = (SeekBar) dlg.findViewById(R.id.sladyGruboscSeek);
		seekWebControlSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int sliderLast;
			TextView valDiam = null;
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress starts at 0 but is shown from 1, so progress 0 reads "1".
				progress = progress + 1;
				if (valDiam == null) {
					valDiam = (TextView) seekBar.getRootView().findViewById(R.id.sladyGruboscTxt);
				}
				valDiam.setText(String.valueOf(progress));
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
				sliderLast = seekBar.getProgress();
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
				// Settings are saved and the route redrawn only when the drag changed the value.
				if (seekBar.getProgress() != sliderLast) {
					SeekBar skb = (SeekBar) seekBar.getRootView().findViewById(R.id.sladyGruboscSeek);
					TerminalConstants.statsRecord.selectedRate = skb.getProgress();
					SettingsStore.save(rides_map_activity.this, TerminalConstants.statsRecord);

					// With routeFormatter enabled the route slider is reset, otherwise redrawn at
					// the current position.
					if (routeFormatter.enabled) {
						resetRouteSlider();
					} else {
						setRouteSlider(positionSeekBar.getProgress());
					}
				}
			}
		});
		// setProgress fires onProgressChanged only when the value changes, so the labels are also
		// set below.
		seekWebControlSpeed.setProgress(TerminalConstants.statsRecord.selectedRate);

		SeekBar seekTailLen = (SeekBar) dlg.findViewById(R.id.tailLengthSeek);
		seekTailLen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int sliderLast;
			TextView valTail = null;
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (valTail == null) {
					valTail = (TextView) seekBar.getRootView().findViewById(R.id.tailLengthTxt);
				}
				// The tail length is shown one above the stored progress, as minutes.
				formatDurationMinutes(progress + 1, valTail);
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
				sliderLast = seekBar.getProgress();
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getProgress() != sliderLast) {
					SeekBar skb = (SeekBar) seekBar.getRootView().findViewById(R.id.tailLengthSeek);
					TerminalConstants.statsRecord.stopsRate = skb.getProgress();
					SettingsStore.save(rides_map_activity.this, TerminalConstants.statsRecord);
					setRouteSlider(positionSeekBar.getProgress());
				}
			}
		});
		seekTailLen.setProgress(TerminalConstants.statsRecord.stopsRate);
		TextView label = (TextView) dlg.findViewById(R.id.sladyGruboscTxt);
		// Stored rates are 0-based, so the labels add 1 to match onProgressChanged.
		label.setText(String.valueOf(TerminalConstants.statsRecord.selectedRate + 1));
		TextView tailLabel = (TextView) dlg.findViewById(R.id.tailLengthTxt);
		formatDurationMinutes(TerminalConstants.statsRecord.stopsRate + 1, tailLabel);
	}

	/**
	 * Pokazanie wszystkich tras
	 */
	public void rides_MapShowAllRouteOnClick(View view) {
		showAllRoutes();
	}
}
