/*
 * Shows or hides a no-network banner: on every broadcast it receives, it checks the active network
 * and hides the given layout when connected, otherwise shows it.
 */
package cn.jalvonex.YaYaLive.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

public class NetStateBroadcastReceiver extends BroadcastReceiver {

    private LinearLayout nonetworklayout;
    public NetStateBroadcastReceiver(LinearLayout nonetworklayout) {

        this.nonetworklayout = nonetworklayout;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline, so the banner also shows when no network exists
        // at all.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            nonetworklayout.setVisibility(View.GONE);
        } else {
            nonetworklayout.setVisibility(View.VISIBLE);
        }
    }
}
