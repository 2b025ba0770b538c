package com.renrovel.mobterminal;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import pl.com.ekotrade.mobterminal.R;

public class rides_map_activity extends AppCompatActivity implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener
{
	double rideDistance;
	double rideDuration;
	double rideFuelUsed;
	double rideAvgSpeed;
	int rideStopCount;
	double rideMaxSpeed;
	double rideStopTime;
	private int selectedTabId; // id of the selected bottom menu button
	int rideRefuelCount;
	SeekBar positionSeekBar;
	private GoogleMap.CancelableCallback cameraCallback;
	GoogleMap map;
	Marker currentMarker;
	int rideMaxRpm;
	double rideAvgConsumption;
	int ridePointCount;

	public void rides_chart_cell_onClick(View ch)
	{
		Object tag = ch.getTag();
		// A tag of 1 marks the cell that is already active, so tapping it again does nothing; an
		// untagged cell is treated as inactive.
		if (tag == null || (Integer) tag != 1)
		{
			boolean speed = false, rpm = false, fuel = false, sats = false, voltage = false, engTemp = false,
				temp1 = false, temp2 = false, temp3 = false, temp4 = false, temp5 = false, temp6 = false;
			switch(ch.getId())
			{
				case R.id.rides_chart_speed: speed = true; break;
				case R.id.rides_chart_rpm: rpm = true; break;
				case R.id.rides_chart_fuelCAN: fuel = true; break;
				case R.id.rides_chart_sats: sats = true; break;
				case R.id.rides_chart_voltage: voltage = true; break;
				case R.id.rides_chart_eng_temp: engTemp = true; break;
				case R.id.rides_chart_temp1: temp1 = true; break;
				case R.id.rides_chart_temp2: temp2 = true; break;
				case R.id.rides_chart_temp3: temp3 = true; break;
				case R.id.rides_chart_temp4: temp4 = true; break;
				case R.id.rides_chart_temp5: temp5 = true; break;
				case R.id.rides_chart_temp6: temp6 = true; break;
				// Views other than the twelve chart cells are ignored, so no data is prepared for
				// them.
				default : return;
			}

			// Effectively final copies let the anonymous Runnables capture the selection flags.
			boolean finalSpeed = speed, finalRpm = rpm, finalFuel = fuel, finalSats = sats, finalVoltage = voltage,
				finalEngTemp = engTemp, finalTemp1 = temp1, finalTemp2 = temp2, finalTemp3 = temp3, finalTemp4 = temp4,
				finalTemp5 = temp5, finalTemp6 = temp6;
			// run() is called, not start(), so prepareData executes on the calling (UI) thread and
			// no new thread is started; runOnUiThread then runs the plot immediately on that same
			// thread.
			new Thread(new Runnable()
			{
				@Override
				public final void run()
				{
					prepareData(finalSpeed, finalRpm, finalFuel, finalSats, finalVoltage, finalEngTemp, finalTemp1, finalTemp2, finalTemp3, finalTemp4, finalTemp5, finalTemp6);

					runOnUiThread(new Runnable()
					{
						@Override
						public final void run()
						{
							plot(finalSpeed, finalRpm, finalFuel, finalSats, finalVoltage, finalEngTemp, finalTemp1, finalTemp2, finalTemp3, finalTemp4, finalTemp5, finalTemp6);
							// The cell is marked active only after plotting, so the tag check
							// above skips it from then on.
							setActiveCell(ch);
						}
					});
				}
			}).run();
		}
	}

	public void rides_dolneMenuBtnsOnClick(View ch)
	{
		TerminalUtils.toggleSoftKeyboard(this, false, null);
		selectBottomTab(ch.getId());
		// The selected tab is read after selectBottomTab has updated it, so this test uses the
		// newly chosen tab.
		if ((selectedTabId == R.id.rides_CarBtn || selectedTabId == R.id.rides_ChartBtn) && currentMarker != null)
		{	// center the map on the current marker
			// The current zoom is kept; only the centre moves to the marker.
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(currentMarker.getPosition(), map.getCameraPosition().zoom);
			map.animateCamera(cu, 200, cameraCallback);
		}
		slideBottomPanel(false);
	}

	// Выводит балун над точкой, создавая его с помощью адаптера
	final class CalloutAdapter implements GoogleMap.InfoWindowAdapter
	{
		private CalloutAdapter()
		{
		}

		/**
		 * Returns null when no cursor point owns the marker, which leaves the map's default
		 * content.
		 */
		@Override
		public final View getInfoContents(Marker marker)
		{
			View view = null;
			if (cursorPoints != null)
			{
				for (Object item : cursorPoints)
				{
					MapModels.MarkerInfo markerInfo = (MapModels.MarkerInfo) item;
					if (markerInfo.marker != null)
					{
						// Markers are matched by id, so only the marker tied to a cursor point
						// gets the custom callout.
						if (marker.getId().equals(markerInfo.marker.getId()))
						{
							// compile custom view
							view = getLayoutInflater().inflate(R.layout.rides_custom_callout, null);

							TextView title = (TextView) view.findViewById(R.id.rides_callout_title);
							title.setText(markerInfo.marker.getTitle());

							TextView snippet = (TextView) view.findViewById(R.id.rides_callout_snippet);
							snippet.setText(markerInfo.marker.getSnippet());

							TextView geo = (TextView) view.findViewById(R.id.rides_callout_geo);
							// Without a label the geo field keeps the text from the layout.
							if (markerInfo.label != null)	geo.setText(markerInfo.label);
							break;
						}
					}
				}
			}
			return view;
		}

		@Override
		public final View getInfoWindow(Marker m)
		{ // null keeps the default window frame, filled by getInfoContents
			return null;
		}
	}

	// Слушатель для чекбоксов отображения слоев карты
	private final class MapTypeListener implements CompoundButton.OnCheckedChangeListener
	{
		private MapTypeListener()
		{
		}

		@Override
		public final void onCheckedChanged(CompoundButton chb, boolean newState)
		{
			// isPressed filters out changes made in code, including the setChecked calls below, so
			// they do not rerun this handler.
			if (chb.isPressed())
			{	// if checked manually
				ToggleButton toUncheck;
				View popupView = chb.getRootView();

				// The two toggles act as a radio pair: the pressed one stays checked even if the
				// user tried to uncheck it, and the other is cleared.
				if (chb.getId() == R.id.rides_map_settings_standard)
				{	// normal map
					toUncheck = (ToggleButton) popupView.findViewById(R.id.rides_map_settings_sat);
					mapSettings.mapType = 0;
				} else
				{	// click on satellite
					toUncheck = (ToggleButton) popupView.findViewById(R.id.rides_map_settings_standard);
					mapSettings.mapType = 1;
				}
				chb.setChecked(true);
				toUncheck.setChecked(false);

				// The settings are saved before the map type is applied, so the chosen type
				// persists even if applying it fails.
				TerminalUtils.saveMapViewSettings(rides_map_activity.this,
						"rides_map_cfg",
						mapSettings);
				TerminalUtils.applyMapType(map, mapSettings.mapType);
			}
		}
	}

	// Слушатель для кнопок изменения положения курсора на карте
	private final class SeekButtonListener implements View.OnClickListener
	{
		private SeekButtonListener()
		{
		}

		@Override
		public final void onClick(View btn)
		{
			int seekPos;
			if (btn.getId() == R.id.rides_seek_left)
			{	// step left
				seekPos = positionSeekBar.getProgress() - 1;
				// Steps stay within 0..getMax() of the seek bar; a press at either end does
				// nothing.
				if (seekPos >= 0)
				{
					positionSeekBar.setProgress(seekPos);	// moving thumb
					highlightChartIndex(seekPos);
				}
			} else
			{	// increase position
				seekPos = positionSeekBar.getProgress() + 1;
				if (seekPos <= positionSeekBar.getMax())
				{
					positionSeekBar.setProgress(seekPos);	// moving thumb
					highlightChartIndex(seekPos);
				}
			}
		}
	}
}
