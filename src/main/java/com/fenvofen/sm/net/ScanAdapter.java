/*
 * Shows discovered boxes in a list and turns taps into connect or disconnect calls on ConnectUtil.
 * updateData rebuilds the shared static list from a discovery result map, with one row per IP
 * sorted by IP string. The second updateData flips the connected flag of a single row. The view
 * binder renders the Boolean password and connected values as text, icon and colours. getView tags
 * each row with its position so the click listeners can find that row's map. Both updates hold a
 * static lock while changing the list.
 */
package com.fenvofen.sm.net;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.protocol.SparkRemoteControlService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanAdapter extends SimpleAdapter {
    /**
     * Static, so every adapter shares the same rows; each row map holds message, host, ip,
     * connected, model, deviceid, feature and password.
     */
    public static List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    /**
     * Maps an IP to its row index within one updateData call and is cleared at its start.
     */
    private HashMap<String, Integer> mIndexTable = new HashMap<String, Integer>();

    private Context mContext;
    private ConnectUtil mConnectUtil;

    private SimpleAdapter.ViewBinder mViewBinder = new SimpleAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Only Boolean data for the message and connect views is handled here; returning false
            // for anything else lets SimpleAdapter bind it the default way.
            if (view.getId() == R.id.message && (data instanceof Boolean)) {
                ((TextView) view).setText((Boolean) data ? getResourceString(R.string.pw_protected) : getResourceString(R.string.blank));

            } else if (view.getId() == R.id.connect && (data instanceof Boolean)) {
                ((ImageView) view).setImageResource((Boolean) data ? R.drawable.connect_btn_selected : R.drawable.connect_btn_nor);

                // The connect icon sits two levels below the row view, so its grandparent is used
                // to recolour the row's message and access point texts: one colour when connected,
                // another when not.
                if ((Boolean) data) {
                    ((TextView) ((View) view.getParent().getParent()).findViewById(R.id.message)).setTextColor(Color.parseColor("#00cb97"));
                    ((TextView) ((View) view.getParent().getParent()).findViewById(R.id.accessPoint)).setTextColor(Color.parseColor("#00cb97"));
                } else {
                    ((TextView) ((View) view.getParent().getParent()).findViewById(R.id.message)).setTextColor(Color.parseColor("#c9c9c9"));
                    ((TextView) ((View) view.getParent().getParent()).findViewById(R.id.accessPoint)).setTextColor(Color.parseColor("#c9c9c9"));
                }

            } else {
                return false;
            }

            return true;
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the position set in getView, used to fetch this row's map.
            Integer pos = (Integer) v.getTag();
            Map<String, Object> map = (Map<String, Object>) getItem(pos);
            String targetIp = (String) map.get("ip");
            boolean isPw = (Boolean) map.get("password");
            mConnectUtil.connectHost(targetIp, isPw);
        }
    };

    private View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the position from the view two levels above the icon, where getView put the
            // tag.
            Integer pos = (Integer) ((View) v.getParent().getParent()).getTag();
            Map<String, Object> map = (Map<String, Object>) getItem(pos);
            String targetIp = (String) map.get("ip");

            // Tapping the icon on the row of the already authorized host disconnects; any other
            // row connects and passes its password flag.
            if (ConnectUtil.connectedHost.compareTo(targetIp) == 0 && ConnectUtil.currentState == ConnectUtil.STATE_AUTHORIZED) {
                mConnectUtil.disconnectHost();
            } else {
                boolean isPw = (Boolean) map.get("password");
                mConnectUtil.connectHost(targetIp, isPw);
            }
        }
    };

    public ScanAdapter(Context context, ConnectUtil connectUtil, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);

        mContext = context;
        mConnectUtil = connectUtil;

        super.setViewBinder(mViewBinder);
    }

    private String getResourceString(int id) {
        return mContext.getResources().getString(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        // Set on every call because recycled views are reused for other positions.
        v.setTag(Integer.valueOf(position));

        ImageView connectImage = (ImageView) v.findViewById(R.id.connect);
        connectImage.setOnClickListener(connectClickListener);
        v.setOnClickListener(itemClickListener);

        return v;
    }

    private static final String TAG = "ScanAdapter";
    private static Object syncObj = new Object();

    public synchronized void updateData(HashMap<String, ServiceDiscoveryStructure> data) {
        String mHost = "";
        // A failing or null lookup counts as no connected host, so no row is marked connected.
        try {
            mHost = SparkRemoteControlService.getConnectedHost();
            if (mHost == null)
                mHost = "";
        } catch (Exception e) {
            mHost = "";
        }
        synchronized (syncObj) {
            mIndexTable.clear();
            list.clear();
            Set<Map.Entry<String, ServiceDiscoveryStructure>> set = data.entrySet();
            Iterator<Map.Entry<String, ServiceDiscoveryStructure>> iter = set.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ServiceDiscoveryStructure> entry = iter.next();
                String key = entry.getKey();
                ServiceDiscoveryStructure val = entry.getValue();

                String[] keySplit = key.split("/");

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("message", val.getModel());
                
                String host = (keySplit[0].compareTo("") != 0) ? keySplit[0] : keySplit[1];
                map.put("host", host);
                map.put("ip", keySplit[1]);
                map.put("connected", mHost.compareTo(keySplit[1]) == 0 && ConnectUtil.currentState == ConnectUtil.STATE_AUTHORIZED && HomeControlActivity.isGetHostNameSuccess);
                
                map.put("model", val.getModel());
                map.put("deviceid", val.getDeviceid());
                map.put("feature", val.getFeatures());
                map.put("password", val.isPw());

                // Two keys with the same IP share one row at the first index, and the row holds
                // the later entry.
                Integer idx = mIndexTable.get(keySplit[1]);
                if (idx == null) {
                    mIndexTable.put(keySplit[1], list.size());
                    list.add(map);
                } else {
                    list.set(idx, map);
                }
            }
            Collections.sort(list, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                    String ip1 = (String) map1.get("ip");
                    String ip2 = (String) map2.get("ip");
                    return ip1.compareTo(ip2);
                }
            });
        }
    }

    /**
     * Marks the first row whose IP matches; an unknown IP leaves the list unchanged.
     */
    public void updateData(String ip, boolean isConnected) {
        Log.w(TAG, ip + " " + (isConnected ? "Connected" : "Disonnected"));
        synchronized (syncObj) {
            int i = 0;
            Iterator<Map<String, Object>> iter = list.iterator();
            while (iter.hasNext()) {
                Map<String, Object> map = iter.next();
                if (ip.compareTo((String) map.get("ip")) == 0) {
                    map.put("connected", isConnected);
                    list.set(i, map);
                    break;
                }
                i++;
            }
        }
    }

}
