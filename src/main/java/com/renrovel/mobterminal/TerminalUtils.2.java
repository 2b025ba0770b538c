package com.renrovel.mobterminal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import java.util.TimeZone;

import pl.com.ekotrade.mobterminal.R;

public final class TerminalUtils {

	public static Dialog showProgressDialog(final Context context, final Dialog progressDlg, final String text) {
		if(context == null) return null;

		// Any previous dialog is dismissed before the new one is shown.
		if(progressDlg != null) progressDlg.dismiss();

		final Dialog d = new Dialog(context);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE); // Make 'no title'
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.setContentView(R.layout.progressbar_overlay); // The 'loading...' layout
		d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The dialog cannot be dismissed by the user; the caller must dismiss the returned dialog.
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		d.show();

		final TextView txt = (TextView)d.findViewById(R.id.loadingPanelText); // Get the textview

		ProgressBar pb = (ProgressBar)d.findViewById(R.id.circle_progress);
		pb.setVisibility(View.VISIBLE);
		CircleProgressView cpv = (CircleProgressView)d.findViewById(R.id.circle_progress2);
		cpv.setVisibility(View.GONE);

		txt.setText(text);

		return d;
	}

	private static MapModels.RoutePoint parseRoutePoint(final List<String> lines) {
		final Tuples.Pair<String, String> tagAndValue = new Tuples.Pair<>("", "");
		int res = 0;
		final MapModels.RoutePoint rp = new MapModels.RoutePoint();
		double lat = 0.0D, lon = 0.0D;

		// Local time zone offset in seconds
		final long tzshift = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

		for (final String l : lines) {
			// Each line is split into a tag and value in the shared pair, which is reused for
			// every line; lines that fail to parse are skipped.
			if(!parseTaggedField(l, tagAndValue)) continue;

			switch(tagAndValue.first) {
				case "A":
					// Values are micro-degrees, e.g. 52229676 becomes 52.229676.
					lat = (double)parseDoubleValue(tagAndValue.second) * 1.0E-6D;
					// Bit 0x02 marks latitude and 0x01 longitude, so only both together give 3.
					res |= 0x02;
					break;

				case "O":
					lon = (double)parseDoubleValue(tagAndValue.second) * 1.0E-6D;
					res |= 0x01;
					break;

				case "I":
					rp.y = parseIntOrDefault(tagAndValue.second, 0);
					break;

				case "T":
					rp.time = TerminalUtils.parseTimestamp(tagAndValue.second);
					// A zero or negative time is left as is; only a positive timestamp is shifted
					// by the local offset computed once above.
					if(rp.time > 0) rp.time -= tzshift;
					break;
			}
		}

		// Position is valid only when both latitude and longitude were read
		if (res == 3) {
			rp.latLng = new LatLng(lat, lon);
		}
		else {
			// Without both coordinates the point keeps no position, and its time is cleared as
			// well.
			rp.time = 0;
		}

		return rp;
	}

	static MapModels.PolygonArea parseStopRecord(final List<String> lines) {
		final Tuples.Pair<String, String> tagAndValue = new Tuples.Pair<>("", "");
		final MapModels.PolygonArea poly = new MapModels.PolygonArea();

		// -1 stays if no "ID" line is found or its value cannot be parsed.
		poly.fill = -1;
		for(final String l : lines) {
			if(!parseTaggedField(l, tagAndValue)) continue;

			switch(tagAndValue.first) {
				case "ID":
					poly.fill = parseIntOrDefault(tagAndValue.second, -1);
					break;

				case "N":
					poly.title = tagAndValue.second;
					break;

				case "CL":
					poly.id = parseIntOrDefault(tagAndValue.second, 0);
					// Sets the top byte to 0x8f over whatever the parsed value held, e.g. 0x123456
					// becomes 0x8f123456.
					poly.id |= 0x8f000000;
					break;

				case "K1":
					poly.snippet = tagAndValue.second;
					break;

				case "K2":
					poly.description = tagAndValue.second;
					break;

				case "K3":
					poly.key3 = tagAndValue.second;
					break;

				case "R1":
					poly.remark = tagAndValue.second;
					break;

				case "R2":
					poly.note = tagAndValue.second;
					break;

				case "P":
					// Vertex given as "longitude,latitude" in micro-degrees
					final String[] NM = tagAndValue.second.split(",");
					// A vertex without exactly two parts is dropped; the order is swapped because
					// LatLng takes latitude first.
					if(NM.length == 2) {
						poly.vertices.add(new LatLng(parseDoubleValue(NM[1]) * 1.0E-6D, parseDoubleValue(NM[0]) * 1.0E-6D));
					}
			}
		}

		return poly;
	}

	public static MapModels.MapItem findWaypointById(final int ID, final List<MapModels.MapItem> waypoints) {
		if(waypoints != null) {
			for(final MapModels.MapItem w : waypoints) {
				// Matches on level, not on any other field; the first match wins.
				if(w.level == ID) return w;
			}
		}

		return null;
	}

}
