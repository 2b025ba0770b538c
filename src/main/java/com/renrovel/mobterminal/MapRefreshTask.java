/*
 * Runs as a background worker for a map screen: it polls the backend, refreshes message and
 * terminal state, and redraws vehicle markers. The first loop retries about once a second until
 * `fetchAvailableVehicles` succeeds. It then loads a seven-day message window and sets three
 * shared request flags, so the second loop acts on its first visible tick. The second loop ticks
 * about once a second and advances four tick counters. Each action fires when its counter passes a
 * threshold or its `TerminalConstants` flag is set. Marker work is posted to the UI thread, and
 * the event snapshot is handed over under `activity.listLock`.
 */
package com.renrovel.mobterminal;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MapRefreshTask implements Runnable {

    /**
     * Shared with the UI; both loops end only when `isActive` becomes false, and `visible`,
     * `mapReady` and the stopped state gate each tick.
     */
    final page1_activity activity;

    MapRefreshTask(page1_activity page) {
        activity = page;
    }

    @Override
    public final void run() {
        // The first sleep is 100 ms, so the first attempt comes quickly; every later tick sleeps
        // 1000 ms.
        int timeout = 100;
        // These four counters count loop ticks, not exact seconds, since each tick also includes
        // the time its work takes.
        int timerMapCount = 0;
        int timerRefreshCount = 0;
        int timerInetCount = 0;
        int timerRefreshFlag = 0;
        // Passed to `isNetworkAvailable`, which may write a message into it; this task does not
        // read it.
        BoxHolders.Single networkMessage = new BoxHolders.Single("");
        // Read once before looping and handed to `setLastMsgDates` only after the first successful
        // vehicle fetch.
        Map<String, String> lastMessageTimes = activity.loadLastMsgDates();
        // initial load: repeat until the first successful fetch
        while (activity.isActive) {
            try {
                Thread.sleep(timeout);
                timeout = 1000;
                // While hidden or stopped, this loop only sleeps and never fetches.
                if (activity.visible && !page1_activity.isStopped(activity)) {
                    boolean ok = TerminalUtils.fetchAvailableVehicles(activity, page1_activity.vehicleItems);
                    if (ok) {
                        page1_activity.setLastMsgDates(lastMessageTimes);
                        // Truncates to whole seconds, for example 1 234 567 ms becomes 1 234 000
                        // ms.
                        long nowMs = System.currentTimeMillis() / 1000L * 1000L;
                        // `7*24*3600` is evaluated as int 604800, then `*1000L` promotes to long,
                        // giving 604 800 000 ms with no int overflow.
                        long dayAgoMs = nowMs - 7 * 24 * 3600 * 1000L;
                        // Seeds `lastMessageTime` with the window start; the incremental fetch in
                        // the second loop begins one second after this value.
                        activity.lastMessageTime = dayAgoMs;
                        // The upper bound is four hours, 14 400 000 ms, past the truncated current
                        // time.
                        long futureMs = nowMs + 4 * 3600 * 1000L;
                        page1_activity.fetchMessages(activity, null, -1, dayAgoMs, futureMs, false, false, true, false);
                        page1_activity.refreshMessageList(activity);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showMessageCount(page1_activity.messageCount(activity));
                            }
                        });
                        // Setting these makes the second loop run the state check, event refresh
                        // and track reload at once, instead of waiting 121, 16 or 301 ticks.
                        TerminalConstants.refreshRequested.set(1);
                        TerminalConstants.stateCheckRequested.set(1);
                        TerminalConstants.redrawRequested.set(1);
                        page1_activity.updateTerminalView(activity);
                        // Leaves the first loop; the second loop then starts after a 100 ms sleep.
                        break;
                    } else if (!page1_activity.isStopped(activity)) {
                        // After a failed fetch it waits 4 s more, so retries come roughly every 5
                        // s.
                        Thread.sleep(4000L);
                    }
                }
            } catch (InterruptedException e) {
                // An interruption is only logged and the loop keeps running; it stops only when
                // `isActive` is false.
                FileLogger.writeLog("(odpalWatekMapy) P1", e);
            }
        }
        timeout = 100;
        while (activity.isActive) {
            try {
                Thread.sleep(timeout);
                timeout = 1000;
                // Until the map is ready, the tick does nothing and no counter advances.
                if (!activity.mapReady) {
                    continue;
                }

                // Without network, the whole tick is skipped and the counters stay frozen.
                if (!TerminalUtils.isNetworkAvailable(activity, networkMessage)) {
                    continue;
                }

                // While hidden, the counters still advance, so any overdue action fires on the
                // first visible tick.
                if (!activity.visible) {
                    timerRefreshCount++;
                    timerMapCount++;
                    timerInetCount++;
                    timerRefreshFlag++;
                    continue;
                }

                // The check precedes the increment below, so messages are fetched on about every
                // 31st visible tick.
                if (timerMapCount > 30) {
                    timerMapCount = 0;
                    long nowMs = System.currentTimeMillis() / 1000L * 1000L;
                    // Starting one second after lastMessageTime keeps the last message already loaded
                    // from being fetched again.
                    long fromMs = activity.lastMessageTime + 1000L;
                    long toMs = nowMs + 4 * 3600 * 1000L;
                    page1_activity.fetchMessages(activity, null, -1, fromMs, toMs, false, true, false, false);
                    page1_activity.loadMessages(activity);
                    timerMapCount = 0;
                }
                // Compared with tick counts; zero or a negative setting falls back to 15, and
                // because the test is `>` the refresh fires on the 16th tick.
                int interval = TerminalConstants.settings.refreshSeconds;
                if (interval <= 0) {
                    interval = 15;
                }
                timerRefreshCount++;
                timerInetCount++;
                timerRefreshFlag++;
                timerMapCount++;
                // Fires after 121 ticks or when a state check is requested; the flag is cleared
                // first, so a request made while stopped is dropped.
                if (timerInetCount > 120 || TerminalConstants.stateCheckRequested.get() != 0) {
                    timerInetCount = 0;
                    TerminalConstants.stateCheckRequested.set(0);
                    if (page1_activity.isStopped(activity)) {
                        continue;
                    }
                    activity.refreshTerminalState();
                }
                // The counter and flag are reset before the stopped check, so a stopped tick
                // consumes a pending refresh request.
                if (timerRefreshCount > interval || TerminalConstants.refreshRequested.get() != 0) {
                    timerRefreshCount = 0;
                    TerminalConstants.refreshRequested.set(0);
                    // Filled by `sendCurrentEvents`; the UI runnable below still reads this same
                    // list after this tick returns.
                    List<MapModels.VehicleEvent> waypointBatch = new ArrayList<>();
                    ArrayList<TerminalConstants.StateName> errorBatch = new ArrayList<>();
                    if (page1_activity.isStopped(activity)) {
                        continue;
                    }

                    if (TerminalUtils.sendCurrentEvents(activity, page1_activity.vehicleItems, waypointBatch, errorBatch, activity.colorIndexes)) {
                        // The flag and the copied snapshot are set together under `listLock`, so a
                        // reader holding that lock sees both or neither.
                        synchronized (activity.listLock) {
                            TerminalConstants.eventsUpdated.set(1);
                            activity.waypointSnapshot = new ArrayList<>(waypointBatch);
                        }
                        if (page1_activity.isStopped(activity)) {
                            continue;
                        }
                        // Runs on this worker thread before the marker work is posted to the UI
                        // thread.
                        page1_activity.prepareMapItems(activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // `iconKey` may set this holder; its value becomes the top
                                // coordinate when the vehicle icon is drawn into the composite.
                                BoxHolders.Single<Float> iconOffsetX = new BoxHolders.Single<>(0f);
                                for (MapModels.MapItem mapInfo : page1_activity.vehicleItems) {
                                    // Markers are created lazily at 0,0 with the default icon. The
                                    // anchor is 0.715 in modes 1 and 2, where the icon sits above
                                    // the cursor, and 0.5 otherwise so the plain cursor is
                                    // centred.
                                    if (mapInfo.marker==null){
                                        BitmapDescriptor bmp = BitmapDescriptorFactory.fromBitmap(activity.iconCache.get(TerminalConstants.iconDefault));
                                        if (activity.mapSettings.vehicleViewMode == 1 ||
                                                activity.mapSettings.vehicleViewMode == 2){
                                            mapInfo.marker = activity.map.addMarker(new MarkerOptions().position(new LatLng(0.0, 0.0)).icon(bmp).anchor(0.5f, 0.715f));
                                        } else {
                                            mapInfo.marker = activity.map.addMarker(new MarkerOptions().position(new LatLng(0.0, 0.0)).icon(bmp).anchor(0.5f, 0.5f));
                                        }
                                    }
                                    boolean found = false;
                                    // An event matches when its `id` equals the item's `rank`;
                                    // items already marked `loaded` are never moved here.
                                    for (MapModels.VehicleEvent m : waypointBatch) {
                                        if (mapInfo.rank!=m.id ||
                                                mapInfo.loaded) continue;
                                        // Saves the marker's previous position into `location`
                                        // before moving the marker to the event's coordinates.
                                        mapInfo.location = mapInfo.marker.getPosition();
                                        mapInfo.marker.setPosition(new LatLng(m.latitude, m.longitude));
                                        String key = page1_activity.iconKey(mapInfo, iconOffsetX);
                                        Bitmap cursor = activity.iconCache.get(key);
                                        BitmapDescriptor bmp = null;
                                        // In this branch the composite stacks the icon above the
                                        // cursor. For example, a 64x48 icon and a 32x32 cursor
                                        // give a 64x80 bitmap with the cursor drawn at (16,48). A
                                        // 16x16 unread mark is then centred on the cursor at
                                        // (24,56).
                                        if (activity.mapSettings.vehicleViewMode == 1 ||
                                                (activity.mapSettings.vehicleViewMode == 2 && mapInfo.icon != null)) {
                                            Bitmap composite = Bitmap.createBitmap(mapInfo.icon.getWidth(), mapInfo.icon.getHeight() + cursor.getHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(composite);
                                            canvas.drawBitmap(mapInfo.icon, 0, iconOffsetX.value, null);
                                            canvas.drawBitmap(cursor, mapInfo.icon.getWidth() / 2 - cursor.getWidth() / 2, mapInfo.icon.getHeight(), null);
                                            if (mapInfo.unreadCount>0) {
                                                Bitmap overlay = activity.iconCache.get(TerminalConstants.iconUnreadMark);
                                                canvas.drawBitmap(overlay, mapInfo.icon.getWidth() / 2 - overlay.getWidth() / 2, mapInfo.icon.getHeight() + cursor.getHeight() / 2 - overlay.getHeight() / 2, null);
                                            }
                                            bmp = BitmapDescriptorFactory.fromBitmap(composite);
                                        } else {
                                            if (mapInfo.unreadCount>0) {
                                                Bitmap composite = Bitmap.createBitmap(cursor.getWidth(), cursor.getHeight(), Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(composite);
                                                canvas.drawBitmap(cursor, 0, 0, null);
                                                Bitmap overlay = activity.iconCache.get(TerminalConstants.iconUnreadMark);
                                                canvas.drawBitmap(overlay, cursor.getWidth() / 2 - overlay.getWidth() / 2, cursor.getHeight() / 2 - overlay.getHeight() / 2, null);
                                                bmp = BitmapDescriptorFactory.fromBitmap(composite);
                                            }
                                            else bmp = BitmapDescriptorFactory.fromBitmap(cursor);
                                        }
                                        if (bmp != null) {
                                            mapInfo.marker.setIcon(bmp);
                                            // A selected item reopens its info window and is
                                            // recorded as `selectedMarker`, which keeps the
                                            // selection pointing at the marker just updated.
                                            if (mapInfo.selected) {
                                                mapInfo.marker.showInfoWindow();
                                                activity.selectedMarker = mapInfo.marker;
                                            }
                                            page1_activity.applyMapItem(activity, mapInfo);
                                        }
                                        // only the first matching waypoint is applied
                                        found = true;
                                        break;
                                    }
                                    // With no matching event, the item gets the same icon
                                    // treatment, but its position and `location` stay unchanged.
                                    if (!found && !mapInfo.loaded) {
                                        String key = page1_activity.iconKey(mapInfo, iconOffsetX);
                                        Bitmap cursor = activity.iconCache.get(key);
                                        BitmapDescriptor bmp = null;
                                        if (activity.mapSettings.vehicleViewMode == 1 ||
                                                (activity.mapSettings.vehicleViewMode == 2 && mapInfo.icon != null)) {
                                            Bitmap composite = Bitmap.createBitmap(mapInfo.icon.getWidth(), mapInfo.icon.getHeight() + cursor.getHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(composite);
                                            canvas.drawBitmap(mapInfo.icon, 0, iconOffsetX.value, null);
                                            canvas.drawBitmap(cursor, mapInfo.icon.getWidth() / 2 - cursor.getWidth() / 2, mapInfo.icon.getHeight(), null);
                                            if (mapInfo.unreadCount>0) {
                                                Bitmap overlay = activity.iconCache.get(TerminalConstants.iconUnreadMark);
                                                canvas.drawBitmap(overlay, mapInfo.icon.getWidth() / 2 - overlay.getWidth() / 2, mapInfo.icon.getHeight() + cursor.getHeight() / 2 - overlay.getHeight() / 2, null);
                                            }
                                            bmp = BitmapDescriptorFactory.fromBitmap(composite);
                                        } else {
                                            if (mapInfo.unreadCount>0) {
                                                Bitmap composite = Bitmap.createBitmap(cursor.getWidth(), cursor.getHeight(), Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(composite);
                                                canvas.drawBitmap(cursor, 0, 0, null);
                                                Bitmap overlay = activity.iconCache.get(TerminalConstants.iconUnreadMark);
                                                canvas.drawBitmap(overlay, cursor.getWidth() / 2 - overlay.getWidth() / 2, cursor.getHeight() / 2 - overlay.getHeight() / 2, null);
                                                bmp = BitmapDescriptorFactory.fromBitmap(composite);
                                            }
                                            else bmp = BitmapDescriptorFactory.fromBitmap(cursor);
                                        }
                                        if (bmp != null) {
                                            mapInfo.marker.setIcon(bmp);
                                            if (mapInfo.selected) {
                                                mapInfo.marker.showInfoWindow();
                                                activity.selectedMarker = mapInfo.marker;
                                            }
                                            page1_activity.applyMapItem(activity, mapInfo);
                                        }
                                    }
                                }
                                if (!page1_activity.isStopped(activity)) {
                                    // The camera follows the tracked vehicle only while the
                                    // activity is not stopped.
                                    if (activity.cameraFollowing) page1_activity.centerOnFollowed(activity);
                                }
                                // Trail mode 1 appends the selected vehicle's current position to
                                // the followed track. The index check guards against
                                // `selectedIndex` falling outside a changed list.
                                if (activity.mapSettings.trailMode == 1) {
                                    if (activity.selectedIndex >= 0 && activity.selectedIndex < page1_activity.vehicleItems.size()) {
                                        MapModels.MapItem item = page1_activity.vehicleItems.get(activity.selectedIndex);
                                        MapModels.RoutePoint rp = new MapModels.RoutePoint();
                                        // The route point's time is in seconds, unlike the
                                        // millisecond values used for message windows.
                                        rp.time = System.currentTimeMillis() / 1000L;
                                        rp.y = item.event.inParam;
                                        rp.latLng = new LatLng(item.event.latitude, item.event.longitude);
                                        activity.followedTrack.points.add(rp);
                                        TerminalUtils.pruneOldPoints(activity.followedTrack);
                                        page1_activity.updateTitle(activity, activity.mapSettings.trailMode);
                                        page1_activity.drawTrack(activity, activity.mapSettings.trailMode);
                                    }
                                }
                            }

                        });
                    }
                    // Runs after every refresh attempt that reaches `sendCurrentEvents`, whether
                    // it returned true or false; the stopped `continue`s skip it.
                    TerminalUtils.saveTimeRange(activity, activity.timeRange);
                }
                // Fires after 301 ticks or on request; the reload itself happens only in trail
                // mode 1, but the counter and flag reset regardless.
                if (timerRefreshFlag > 300 || TerminalConstants.redrawRequested.get() != 0) {
                    timerRefreshFlag = 0;
                    TerminalConstants.redrawRequested.set(0);
                    if (activity.mapSettings.trailMode == 1)
                        activity.reloadTrack(activity.mapSettings.trailMode);
                }
            } catch (InterruptedException e) {
                // As in the first loop, an interruption is logged and the loop goes on.
                FileLogger.writeLog("(odpalWatekMapy) P1", e);
            }
        }
    }
}
