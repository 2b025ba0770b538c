/*
 * Plain data holders for a map screen, grouped as nested static classes with public mutable fields
 * that callers read and write directly. Ride, track and route points carry positions and readings.
 * Polygon areas and map items sit beside wrappers that pair Google Maps Marker, Polyline and
 * Polygon objects with the model data they draw. Each map item owns a VehicleEvent, which in turn
 * owns its own Timers and LookupTable. Apart from constructors that store a key or position and
 * allocate arrays, no class holds behaviour.
 */
package com.renrovel.mobterminal;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapModels
{
    /**
     * The boxed Integer, Byte and Float fields can hold null, unlike the primitive fields, which
     * default to zero or false.
     */
    public static final class RidePoint
    {
        public Integer speed;
        public Byte status;
        public long time;
        public byte flags;
        public boolean enabled;
        public Float voltage;
        public Byte stopType;
        public Float fuel;
        public Integer rpm;
        public double longitude;
        public double latitude;
        public Float fuelCan;
        public Float adblue;
        public Float maxZoom;
        public Integer satellites;
        public Integer odometer;
        public int[] cellData;
    }

    @SuppressWarnings("WeakerAccess")
    public static final class TrackPoint
    {
        public String name = "";
        public long time;
        public int x;
        public int y;
        /**
         * A new point starts with the SENT message-status constant as its colour index instead of
         * zero.
         */
        public int colorIndex = MessageListAdapters.MessageStatus.SENT;
    }

    @SuppressWarnings("WeakerAccess")
    public static final class RoutePoint
    {
        public int x;
        public int y;
        public long time;
        public LatLng latLng;
    }

    @SuppressWarnings("WeakerAccess")
    public static final class PolylineRoute
    {
        /**
         * Collections.synchronizedList guards single calls only; iterating over these points still
         * needs a synchronized block on the list itself.
         */
        public List<RoutePoint> points = Collections.synchronizedList(new ArrayList<RoutePoint>());
        /**
         * Stays null until a caller assigns the drawn map line.
         */
        public Polyline polyline;
    }

    public static final class PolygonArea
    {
        public int id;
        public String title = "";
        public String snippet = "";
        public String description = "";
        public String subtitle = "";
        public String url = "";
        public String note = "";
        public String key3 = "";
        public String remark = "";
        public int fill;
        /**
         * Starts as an empty list, so callers can add vertices without a null check; polygon stays
         * null until one is drawn.
         */
        public List<LatLng> vertices = new ArrayList<>();
        public Polygon polygon;
    }

    public static final class MapItem
    {
        public String key;
        public long distance;
        public int rank;
        public byte type;
        public byte kind;
        public String itemName;
        public String address;
        public boolean visible = false;
        public long version = 1;
        /**
         * Each item gets its own event, so changes to one item's event never reach another item.
         */
        public VehicleEvent event = new VehicleEvent();
        public int level;
        public Bitmap icon;
        /**
         * A new item starts with order -1, not visible, not selected, version 1 and no marker.
         */
        public int order = -1;
        public boolean selected = false;
        public long endTime;
        public long startTime;
        public boolean loaded;
        /**
         * Created empty with the item, so track and messages are never null unless a caller
         * replaces them.
         */
        public List<TrackPoint> track = new ArrayList<>();
        public LatLng location;
        public Marker marker = null;
        public int pendingCount = 0;
        public int pendingIndex = 0;
        /**
         * The vehicle's messages in time order, the unread ones among them counted in unreadCount
         * from unreadTime on; pendingCount counts those whose status changed.
         */
        public List<TrackPoint> messages = new ArrayList<>();
        public int unreadCount = 0;
        public long unreadTime;

        /**
         * Only the key is stored; every other field keeps the default set in its declaration.
         */
        public MapItem(String key)
        {
            this.key = key;
        }
    }

    public static final class VehicleEvent
    {
        /**
         * Each event allocates its own Timers and LookupTable, so events never share these
         * objects.
         */
        public Timers timers = new Timers();
        public LookupTable p7Hex = new LookupTable();
        public TerminalConstants.PacketHeader item;
        public TerminalConstants.PacketHeader selectedItem;
        public int top;
        public int bottom;
        public int left;
        public int right;
        public int tileX;
        public int tileY;
        public int tileZ;
        public int centerX;
        public int centerY;
        public double centerLat;
        public int zoom;
        public double maxLat;
        public int maxLatPx;
        public double minLat;
        public int minLatPx;
        public double minLng;
        public int minLngPx;
        public double radius;
        public int radiusPx;
        /**
         * The event fields as TerminalUtils.parseViewPort reads them from a ZDARZENIE block.
         */
        public int id;
        public int serialNumber;
        public double latitude;
        public double longitude;
        public int vv;
        public int inParam;
        public int viewMode;
        public int vr;
        public int pal1;
        public int pal2;
        public int pal;
        public int vmv;
        public int vrv;
        public int obr;
        public int ll;
        public int poLow;
        public int poHigh;
        public int ax4;
        public int idd;

        /**
         * Both header references start null; code reading the event must check them before use.
         */
        public VehicleEvent()
        {
            // selectedItem has no assignment here and stays null because object fields default to
            // null.
            item = null;
        }
    }

    public static final class LookupTable
    {
        public int[] data;

        public LookupTable()
        {
            // Holds 21 * 8 = 168 ints, all zero until filled.
            data = new int[21 * 8];
        }
    }

    public static final class Timers
    {
        /**
         * Each value is paired with a Present flag; both start as false and 0, so the flag
         * separates a stored 0 from a value never set. lst has no flag.
         */
        public boolean tm2Present;
        public int tm2;
        public boolean tm1Present;
        public int tm1;
        public boolean p7Field54Present;
        public int p7Field54;
        public int lst;
        public boolean p7Field55Present;
        public int p7Field55;
        public boolean tr1Present;
        public int tr1;
        public boolean p7Field42Present;
        public int p7Field42;
        public boolean tr2Present;
        public int tr2;
    }

    public static final class MarkerEntry
    {
        public Marker marker;
        /**
         * Package-private, unlike marker, so only code in com.renrovel.mobterminal can read the
         * route point.
         */
        RoutePoint point;

        public MarkerEntry(Marker marker, RoutePoint point)
        {
            this.marker = marker;
            this.point = point;
        }
    }

    public static final class MarkerPosition
    {
        public LatLng position;
        public Marker marker;

        /**
         * Only the position is set; marker stays null until a caller attaches one.
         */
        public MarkerPosition(LatLng position)
        {
            this.position = position;
        }
    }

    public static final class PolylineHolder
    {
        public Polyline polyline;
    }

    public static final class MarkerInfo
    {
        /**
         * A new entry has no marker and type 0; address and point stay null until set.
         */
        public Marker marker = null;
        public int type = 0;
        public String address;
        public RidePoint point;
    }
}
