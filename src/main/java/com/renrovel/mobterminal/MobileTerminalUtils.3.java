package com.renrovel.mobterminal;

import com.google.android.gms.maps.GoogleMap;
import java.util.Iterator;

// Static helpers that set a Google map type, prune stale points from a route,
// and configure server endpoints from terminal settings.
public final class MobileTerminalUtils {

    public static void applyMapType(GoogleMap map, int mapType) {
        switch (mapType) {
            case 0: map.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
            case 1: map.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
            default: map.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
        }
    }

    /**
     * Removes old and duplicate points from the route and computes idle times.
     */
    public static void pruneOldPoints(MapModels.PolylineRoute route) {
        if (route == null) return;

        int multiplier = TerminalConstants.statsRecord.fontScale + 1;
        // Each step of multiplier adds half an hour: fontScale 0 gives 1, so 0*60 + 30 = 30
        // minutes; fontScale 1 gives 60 minutes; fontScale 2 gives 90 minutes.
        int timeMinutes = 60 * (multiplier / 2) + (30 * (multiplier % 2));
        // Points with a time older than this many seconds before now are pruned.
        int thresholdSeconds = timeMinutes * 60;

        // Point times are compared in whole seconds, so the clock is divided down from
        // milliseconds.
        long now = System.currentTimeMillis() / 1000L;
        MapModels.RoutePoint previous = null;
        MapModels.RoutePoint open = null;
        MapModels.RoutePoint currentPointer = null;

        Iterator<MapModels.RoutePoint> iterator = route.points.iterator();

        while (iterator.hasNext()) {
            currentPointer = iterator.next();
            // Every kept point starts with zero idle time; only the point that opens an idle run
            // gets a value below.
            currentPointer.x = 0; // Reset idle duration

            // 1. Remove old points
            if (currentPointer.time < (now - thresholdSeconds)) {
                iterator.remove();
                continue;
            }

            // 2. Remove duplicates
            if (previous != null && (currentPointer.y & 1) == (previous.y & 1)) {
                if (currentPointer.latLng.latitude == previous.latLng.latitude &&
                        currentPointer.latLng.longitude == previous.latLng.longitude) {
                    iterator.remove();
                    continue;
                }
            }

            // 3. Calculate stops (Idle times)
            if ((currentPointer.y & 1) == 0) {
                if (open == null) open = currentPointer;
            } else {
                if (open != null) {
                    if (open.time < (now - thresholdSeconds)) {
                        open.x = (int) open.time - (int) now - thresholdSeconds;
                    } else {
                        // The idle time is the seconds from the opening point to the closing
                        // point, narrowed to int.
                        open.x = (int)(currentPointer.time - open.time);
                    }
                    // Clearing open lets the next 0 point start a fresh idle run.
                    open = null;
                }
            }

            previous = currentPointer;
        }

        // A run still open after the loop is closed against the last point visited. If that point
        // was pruned as old or as a duplicate, its time is still used.
        if (open != null && currentPointer != null) {
            if (open.time < (now - thresholdSeconds)) {
                open.x = (int) open.time - (int) now - thresholdSeconds;
            } else {
                open.x = (int)(currentPointer.time - open.time);
            }
        }
    }

    public static void configureEndpoint(TerminalConstants.TerminalSettings settings, int baseRetryCount) {
        // Versions outside 1 to 4 fall back to 1, so the default branches below are reached only
        // if version changes between here and the switches.
        if (settings.version <= 0 || settings.version > 4) {
            settings.version = 1;
        }

        // Resolve the build variant
        int variant = -1;
        // The switch is on a fixed string, so variant is always 2 and mode is always HOSTED.
        switch ("charlie") {
            case "bravo":
                variant = 1;
                break;
            case "alpha":
                variant = 0;
                break;
            case "delta":
                variant = 3;
                break;
            case "charlie":
                variant = 2;
                break;
            default:
                break;
        }

        int mode;
        switch (variant) {
            case 0:
                mode = TerminalConstants.TerminalMode.INSERT;
                break;
            case 1:
                mode = TerminalConstants.TerminalMode.PUBLIC_SERVER;
                break;
            case 2:
                mode = TerminalConstants.TerminalMode.HOSTED;
                break;
            case 3:
                mode = TerminalConstants.TerminalMode.LOCAL;
                break;
            default:
                mode = TerminalConstants.TerminalMode.NONE;
                break;
        }

        int replaceV122 = 0;
        int insertV120, insertV121, insertV122, insertV123;
        int replaceV120, replaceV121, replaceV123;

        String serverInsert, serverInsert21, serverInsert22, serverInsert23;
        String serverReplace;

        // INSERT and LOCAL share the per-version LAN hosts. PUBLIC_SERVER and HOSTED each use one
        // host and port for every version. NONE leaves empty URLs and zero ports.
        if (mode != TerminalConstants.TerminalMode.INSERT && mode != TerminalConstants.TerminalMode.LOCAL) {
            if (mode == TerminalConstants.TerminalMode.PUBLIC_SERVER) {
                serverInsert23 = "http://203.0.113.10";
                insertV120 = insertV121 = insertV122 = insertV123 = 9090;
                serverReplace = "http://203.0.113.10";
                replaceV120 = replaceV121 = replaceV122 = replaceV123 = 9090;
                serverInsert22 = serverInsert21 = serverInsert = "http://203.0.113.10";
            } else if (mode == TerminalConstants.TerminalMode.HOSTED) {
                serverInsert23 = "http://fleet.example";
                insertV120 = insertV121 = insertV122 = insertV123 = 8090;
                serverReplace = "http://fleet.example";
                replaceV120 = replaceV121 = replaceV122 = replaceV123 = 8090;
                serverInsert22 = serverInsert21 = serverInsert = "http://fleet.example";
            } else {
                // replaceV122 keeps its initial 0 in this branch.
                replaceV123 = insertV123 = insertV122 = insertV121 = insertV120 = 0;
                serverInsert23 = serverInsert22 = serverInsert21 = serverInsert = "";
                serverReplace = "";
                replaceV120 = replaceV121 = 0;
            }
        } else {
            serverInsert = "http://192.168.1.110";
            serverInsert21 = "http://192.168.1.170";
            serverInsert22 = "http://192.168.1.150";
            serverInsert23 = "http://192.168.1.91";
            insertV120 = 8090;
            insertV121 = insertV122 = insertV123 = 9080;
            serverReplace = "http://tracker.example";
            replaceV120 = 8090;
            replaceV121 = 9080;
            replaceV122 = 9070;
            replaceV123 = 9050;
        }

        // With SSL, both the URL and the port offset depend on version. Without it, only the port
        // offset depends on version and the URL is always serverReplace.
        if (settings.useSsl) {
            settings.serverUrl = serverInsert;
            switch (settings.version) {
                case 1:
                    // retryCount is the base count plus the port chosen for this mode and version.
                    settings.retryCount = insertV120 + baseRetryCount;
                    settings.serverUrl = serverInsert;
                    break;
                case 2:
                    settings.retryCount = insertV121 + baseRetryCount;
                    settings.serverUrl = serverInsert21;
                    break;
                case 3:
                    settings.retryCount = insertV122 + baseRetryCount;
                    settings.serverUrl = serverInsert22;
                    break;
                case 4:
                    settings.retryCount = insertV123 + baseRetryCount;
                    settings.serverUrl = serverInsert23;
                    break;
                default:
                    settings.retryCount = insertV120 + baseRetryCount;
            }
        } else {
            settings.serverUrl = serverReplace;
            switch (settings.version) {
                case 1:
                    settings.retryCount = replaceV120 + baseRetryCount;
                    break;
                case 2:
                    settings.retryCount = replaceV121 + baseRetryCount;
                    break;
                case 3:
                    settings.retryCount = replaceV122 + baseRetryCount;
                    break;
                case 4:
                    settings.retryCount = replaceV123 + baseRetryCount;
                    break;
                default:
                    settings.retryCount = replaceV120 + baseRetryCount;
            }
        }
    }
}
