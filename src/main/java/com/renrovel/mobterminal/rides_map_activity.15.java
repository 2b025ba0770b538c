package com.renrovel.mobterminal;

import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListViewCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;
import java.util.List;

import pl.com.ekotrade.mobterminal.R;

public class rides_map_activity extends AppCompatActivity
	implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener{

	TextView detailsPanelView;
	SeekBar positionSeekBar;
	ProgressBar progressBar;
	RidesSummaryExpandableAdapter rideSummaryAdapter;
	private ListViewCompat rideListView;


	double adblueLossesValue, stoppingsValue, refuelingsValue, avgConsumption, adblueFuelGone, adblueRefueled, elapsedTime;
	private int stopCount;




	/**
	 * Сообщения с адресами обратного геокодирования.
	 */
	final class RideMessageHandler extends Handler {
		private RideMessageHandler() {
		}

		RideMessageHandler(byte b) {
			this();
		}

		@Override
		public final void handleMessage(Message msg) {
			// Messages that arrive while the window is not shown are dropped, so their text is
			// never applied to any view or item.
			if (rides_map_activity.this.getWindow().getDecorView().getRootView().isShown()) {
				String s = "";
				// The text is taken only from a message with what == 1; any other what leaves it
				// empty, and arg1 then writes that empty string to its target.
				switch (msg.what) {
					case 1:
						s = msg.getData().getString("revgeo");
						break;
					default:
						break;
				}
				// The value of arg1 picks the target: 0 is the details panel, 1 and 2 are the
				// start and stop labels, 3 is the selected stop marker, and 4 is the summary item
				// whose index is carried in msg.obj.
				switch (msg.arg1) {
					case 0:
						progressBar.setVisibility(View.GONE);
						detailsPanelView.setVisibility(View.VISIBLE);
						detailsPanelView.setText(s);
						break;
					case 1:
						// The summary labels may not be inflated yet, so a missing view is skipped
						// rather than failing.
						TextView startPoint = (TextView) findViewById(R.id.rides_summary_start_geo);
						if (null != startPoint)
							startPoint.setText(s);
						break;
					case 2:
						TextView startPoint2 = (TextView) findViewById(R.id.rides_summary_stop_geo);
						if (null != startPoint2)
							startPoint2.setText(s);
						break;
					case 3:
						// The snippet is set before the info window is reopened so that the window
						// shows the new text.
						if (null != routeStop) {
							routeStop.snippet = s;
							if (null != routeStop.marker)
								routeStop.marker.showInfoWindow();
						}
						break;
					case 4:
						Integer index = (Integer) (msg.obj);
						if (index != null) {
							if (null != rideSummaryAdapter) {
								RidesSummaryExpandableAdapter adapter = rideSummaryAdapter;
								int indexValue = index;
								getString(R.string.rides_summary_details_data);
								if (adapter.groups != null) {
									// Подпись получает первый элемент каждой группы с этим индексом
									for (int i = 0; i < adapter.groups.size(); i++) {
										List<RidesSummaryExpandableAdapter.SummaryItem> items = adapter.groups.get(i).getValue();
										for (int j = 0; j < items.size(); j++) {
											RidesSummaryExpandableAdapter.SummaryItem item = items.get(j);
											// Only the first matching item in each group gets the
											// label; later items with the same index in that group
											// stay unchanged.
											if (item.index == indexValue) {
												item.label = s;
												break;
											}
										}
									}
								}
								// The list is refreshed only when stopCount equals the summary
								// button id, so otherwise the new labels appear on a later redraw.
								if (stopCount == R.id.rides_SummaryBtn)
									rideSummaryAdapter.notifyDataSetChanged();
							}
						}
						break;
					default:
						break;
				}
			}
		}

	}

	private final class RouteToggleListener implements CompoundButton.OnCheckedChangeListener {
		private RouteToggleListener() {
		}

		RouteToggleListener(byte b) {
			this();
		}

		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only changes made by a press are handled, so a checkbox set in code by the adapter
			// does not loop back into here.
			if (buttonView.isPressed()) {
				TextView tw = (TextView) ((View) buttonView.getParent()).findViewById(R.id.rides_item_txt);
				// The tag must hold the row position as an Integer, or the unboxing here throws.
				int pos = (Integer) buttonView.getTag();
				boolean needReset = true, needRefresh = false;
				RidesAdapters.RidesSettingsAdapter rsa = (RidesAdapters.RidesSettingsAdapter) rideListView.getAdapter();
				Boolean checked = isChecked;
				if (rsa.items != null && pos < rsa.items.size())
					rsa.items.get(pos).checked = checked;
				// The whole route and tails options always hold opposite values, and each one
				// updates the other's label.
				if (tw.getText().equals(getText(R.string.rides_route_all_route))) {
					routeFormatter.showAll = isChecked;
					routeFormatter.showTails = !routeFormatter.showAll;
					rsa.setRouteLabel(R.string.rides_route_show_tails, routeFormatter.showTails);
					rsa.notifyDataSetChanged();
					needReset = false;
					needRefresh = true;
				} else
					if (tw.getText().equals(getText(R.string.rides_route_show_tails))) {
						routeFormatter.showTails = isChecked;
						routeFormatter.showAll = !routeFormatter.showTails;
						rsa.setRouteLabel(R.string.rides_route_all_route, routeFormatter.showAll);
						rsa.notifyDataSetChanged();
						needReset = false;
						needRefresh = true;
					} else
						if (tw.getText().equals(getText(R.string.rides_route_stops))) {
							routeFormatter.showStops = isChecked;
						} else
							if (tw.getText().equals(getText(R.string.rides_route_stoppings))) {
								routeFormatter.showStoppings = isChecked;
							} else
								if (tw.getText().equals(getText(R.string.rides_route_refuelings))) {
									routeFormatter.showRefuelings = isChecked;
								} else
									if (tw.getText().equals(getText(R.string.rides_route_losses))) {
										routeFormatter.showLosses = isChecked;
									} else
										if (tw.getText().equals(getText(R.string.rides_route_refuelings_adblue))) {
											routeFormatter.showAdblueRefuelings = isChecked;
										} else
											if (tw.getText().equals(getText(R.string.rides_route_losses_adblue))) {
												routeFormatter.showAdblueLosses = isChecked;
											} else {
												// An unknown label changes nothing and causes
												// neither a reset nor a refresh.
												needReset = false;
											}
				// The formatter is applied before any reset or refresh, so that both use the new
				// flags.
				applyRouteFormatter(rides_map_activity.this, routeFormatter);
				if (needReset) {
					resetRoutes(rides_map_activity.this);
				} else
					if (needRefresh) {
						// The whole route is drawn with no position, while tails follow the
						// current seek bar position.
						if (routeFormatter.showAll) {
							applyRouteProgress();
						} else {
							applyRouteProgress(positionSeekBar.getProgress());
						}
					}
			}
		}

	}

	private final class RideItem {
		public byte isChecked;
		public double selectedRate, offset, stopsRate;
		public int count;

		private RideItem() {
		}

		RideItem(byte b) {
			this();
		}
	}
}
